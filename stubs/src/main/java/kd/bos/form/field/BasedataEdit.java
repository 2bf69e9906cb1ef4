// Stand-in for the host platform's basedata field editor: F7 listeners receive the runner's "f7" event; the lookup filter set on it limits the lookup's rows; it and must-input are recorded on the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import host.HostView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
    private QFilter qFilter;

    public String getFieldKey() {
        return getKey();
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /** The host shows the detail of the value (runner event "f7ViewDetail"): listeners may cancel and do it their own way. */
    public void viewDetail(Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (Consumer<BeforeF7ViewDetailEvent> listener : viewDetailListeners) {
            listener.accept(event);
        }
        record("viewDetailCancelled", event.isCancel());
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    /** The filter set on the lookup (null: none), which the host applies to the lookup's rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter filter) {
        qFilter = filter;
        ((HostView) getView()).recordValue("f7Filter", getKey(), String.valueOf(filter));
    }

    public void setMustInput(boolean mustInput) {
        ((HostView) getView()).recordValue("mustInput", getKey(), mustInput);
    }
}
