// Stand-in for the host platform's before-F7-select event: the field and the lookup list's show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.property.PropertyName;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final PropertyName property;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, String fieldKey, FormShowParameter formShowParameter) {
        super(source);
        this.property = new PropertyName(fieldKey);
        this.formShowParameter = formShowParameter;
    }

    public PropertyName getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A filter of the lookup list, added to its show parameter's filters. */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    /** The filters of the lookup list, which listeners add to. */
    public java.util.List<QFilter> getCustomQFilters() {
        return ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }
}
