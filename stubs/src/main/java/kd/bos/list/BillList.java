// Stand-in for the host platform's bill list control: the selection of the list view (the focused row is the one a hyperlink was clicked on, else the first selected row), its entity, order, cell styles and the filter its plugins set.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.HostView;
import host.Store;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class BillList extends kd.bos.form.control.Control {
    private Object focusRowPkId;
    private String entityId;
    private String billFormId;
    private String orderBy;

    public Object getFocusRowPkId() {
        if (focusRowPkId != null) {
            return focusRowPkId;
        }
        List<Object> selected = ((HostView) getView()).selectedPks();
        return selected.isEmpty() ? null : selected.get(0);
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((HostView) getView()).getSelectedRows();
    }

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

    /** The list's filter: the shown list's filters plus those its plugins add in setFilter, and the order. */
    public ListFilterParameter generalFilterParameter() {
        SetFilterEvent filter = ((HostView) getView()).listFilter();
        return new ListFilterParameter(filter.getQFilters(), filter.getOrderBy() != null ? filter.getOrderBy() : orderBy);
    }

    public int queryBillDataCount() {
        String entity = entityId != null ? entityId : ((IListView) getView()).getBillFormId();
        return Store.select(entity, generalFilterParameter().getQFilters().toArray(new QFilter[0])).size();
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
