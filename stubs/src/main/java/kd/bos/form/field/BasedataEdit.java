// Stand-in for the host platform's basedata field editor: F7 listeners receive the runner's "f7" event; the lookup filter and must-input are recorded on the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public void setQFilter(QFilter filter) {
        ((HostView) getView()).recordValue("f7Filter", getKey(), String.valueOf(filter));
    }

    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).recordValue("mustInput", getKey(), mustInput);
    }
}
