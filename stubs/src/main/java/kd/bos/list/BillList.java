// Stand-in for the host platform's bill list control: the selection of the list view; the focused row is the one a hyperlink was clicked on, else the first selected row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import host.Meta;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList extends kd.bos.form.control.Control {
    private Object focusRowPkId;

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
        return ((HostView) getView()).getSelectedRows();
    }
}
