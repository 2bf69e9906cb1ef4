// Stand-in for the host platform's event before an F7 of the list filter panel opens: the field, its entity and its filters.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, List<QFilter> qfilters) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
