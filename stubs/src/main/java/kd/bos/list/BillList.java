// Stand-in for the host platform's bill list control: the selection of the list view, the focused row (the one a hyperlink was clicked on, else the first selected row), order and cell styles; a list inside a form takes its entity and grid view from "billLists" of the form metadata, the list of a list view its view's entity and filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostView;
import host.Meta;
import host.Store;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.ListRowClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class BillList extends kd.bos.form.control.Control {
    private Object focusRowPkId;
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    /** The selection of a list inside a form (runner event "billListSelect"); null: the list view's selection. */
    private ListSelectedRowCollection selectedRows;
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

    /** The list's columns, as the form metadata names them. */
    public List<IListColumn> getListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : Meta.strings(getView().getEntityId(), "columns")) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(key);
            columns.add(column);
        }
        return columns;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows != null ? selectedRows : ((HostView) getView()).getSelectedRows();
    }

    public void select(List<Object> pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
    }

    public void setIndexMode(boolean indexMode) {
        record("indexMode", indexMode);
    }

    public void setQueryType(String queryType) {
        record("queryType", queryType);
    }

    /** [entity, grid view key] of this list in the form metadata. */
    private JSONArray spec() {
        JSONObject lists = Meta.form(getView().getFormShowParameter().getFormId()).getJSONObject("billLists");
        return lists == null || lists.getJSONArray(getKey()) == null ? new JSONArray() : lists.getJSONArray(getKey());
    }

    public String getBillFormId() {
        return billFormId != null ? billFormId : spec().isEmpty() ? ((IListView) getView()).getBillFormId() : spec().getString(0);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getListGridViewKey() {
        return spec().getString(1);
    }

    /** The filters the list loads with: of a list view, its view's (setFilter of its plugins); else those its set-filter listeners add. */
    public FilterParameter generalFilterParameter() {
        if (spec().isEmpty() && getView() instanceof IListView) {
            return new FilterParameter(((HostView) getView()).listFilter().getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, null, new ArrayList<>());
        for (SetFilterListener listener : filterListeners) {
            listener.setFilter(event);
        }
        return new FilterParameter(event.getQFilters());
    }

    public int queryBillDataCount() {
        return Store.select(getBillFormId(), generalFilterParameter().getQFilters().toArray(new QFilter[0])).size();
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

    public ListModel getListModel() {
        return new ListModel(queryBillDataCount());
    }
}
