// Stand-in for the host platform's list control: its entity, order, cell styles and the filter its plugins set.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.HostView;
import host.Store;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private String billFormId;
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    private String entity() {
        return entityId != null ? entityId : ((IListView) getView()).getBillFormId();
    }

    /** The list's filter: the shown list's filters plus those its plugins add in setFilter, and the order they set. */
    public ListFilterParameter generalFilterParameter() {
        List<QFilter> filters = new ArrayList<>();
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, null, filters);
        ((HostView) getView()).fire("setFilter", SetFilterEvent.class, event);
        return new ListFilterParameter(filters, event.getOrderBy() != null ? event.getOrderBy() : orderBy);
    }

    public int queryBillDataCount() {
        return Store.select(entity(), generalFilterParameter().getQFilters().toArray(new QFilter[0])).size();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }

    public void setCellStyle(List<CellStyle> styles) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (CellStyle s : styles) {
            shown.add(Map.of("row", s.getRow(), "fieldKey", s.getFieldKey(), "foreColor", s.getForeColor()));
        }
        ((HostView) getView()).record.put("cellStyles", shown);
    }
}
