// Stand-in for the HR hint control: the prompt texts set on it, recorded on its view.
package kd.bos.ext.hr.metadata.form.control;

import host.HostView;
import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setContent(Long promptId, String content) {
        ((HostView) getView()).recordValue("hints", getKey() + "." + promptId, content);
    }
}
