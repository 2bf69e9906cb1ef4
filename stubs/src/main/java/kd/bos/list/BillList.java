// Stand-in for the host platform's bill list control: its entity, order, cell styles, focused row and the filter its plugins set.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.HostView;
import host.Store;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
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

    /** The focused row of the list view (by default its first selected row). */
    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    /** The list's filter: the shown list's filters plus those its plugins add in setFilter, and the order. */
    public ListFilterParameter generalFilterParameter() {
        ListFilterParameter filter = ((HostView) getView()).listFilter();
        if (filter.getOrderBy() == null) {
            filter.setOrderBy(orderBy);
        }
        return filter;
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
