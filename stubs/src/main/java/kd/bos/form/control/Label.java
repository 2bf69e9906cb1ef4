// Stand-in for the host platform's label: the text set is recorded on the view.
package kd.bos.form.control;

import host.HostView;

public class Label extends Control {
    public void setText(String text) {
        ((HostView) getView()).recordValue("texts", getKey(), text);
    }
}
