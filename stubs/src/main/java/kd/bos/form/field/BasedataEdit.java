// Stand-in for the host platform's base-data field control: F7 listeners, the lookup filter and must-input, recorded on the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    public void setQFilter(QFilter filter) {
        ((HostView) getView()).record.put("f7Filter." + getKey(), String.valueOf(filter));
    }

    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).record.put("mustInput." + getKey(), mustInput);
    }
}
