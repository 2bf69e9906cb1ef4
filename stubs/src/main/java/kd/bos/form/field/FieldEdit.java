// Stand-in for the host platform's field editor: must-input and visibility of the field, recorded on its view.
package kd.bos.form.field;

import host.HostView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).recordValue("mustInput", getKey(), mustInput);
    }

    public void setVisible(String key, boolean visible) {
        getView().setVisible(visible, key);
    }
}
