// Stand-in for the host platform's event before a filter-panel F7 opens: the referenced entity and its filters.
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String refEntityId;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(String refEntityId, List<QFilter> qfilters) {
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
