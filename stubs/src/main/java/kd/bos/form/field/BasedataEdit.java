// Stand-in for the host platform's base-data field editor: F7 select and view-detail listeners, fired by the host.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public String getFieldKey() {
        return getKey();
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    /** The host opens the selection list: listeners run, then (unless cancelled) the candidates are those the filters pass. */
    public void f7Select(int row) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getFieldKey(), row);
        for (BeforeF7SelectListener listener : selectListeners) {
            listener.beforeF7Select(event);
        }
        Map<String, Object> f7 = new LinkedHashMap<>();
        f7.put("cancelled", event.isCancel());
        f7.put("filters", event.getCustomQFilters().stream().map(String::valueOf).toList());
        f7.put("customParams", event.getFormShowParameter().getCustomParams());
        if (!event.isCancel()) {
            String entity = Meta.ref(getView().getEntityId(), getFieldKey());
            f7.put("candidates", Store.select(entity == null ? getFieldKey() : entity,
                event.getCustomQFilters().toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue).toList());
        }
        record("f7", f7);
    }

    /** The host shows the detail of the value: listeners may cancel and do it their own way. */
    public void viewDetail(Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (Consumer<BeforeF7ViewDetailEvent> listener : viewDetailListeners) {
            listener.accept(event);
        }
        record("viewDetailCancelled", event.isCancel());
    }
}
