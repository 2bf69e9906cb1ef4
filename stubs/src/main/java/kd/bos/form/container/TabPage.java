// Stand-in for the host platform's tab page: its caption is recorded on the view.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        record("texts", text.getLocaleValue());
    }
}
