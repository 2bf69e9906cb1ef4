// Stand-in for the host platform's field editor: the must-input flag is recorded on the view.
package kd.bos.form.field;

import host.HostView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).recordValue("mustInput", getKey(), mustInput);
    }
}
