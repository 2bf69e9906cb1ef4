// Stand-in for the host platform's advanced panel container; collapsibility is recorded on the view.
package kd.bos.form.container;

import host.HostView;
import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapseable(boolean collapseable) {
        ((HostView) getView()).recordValue("collapseable", getKey(), collapseable);
    }
}
