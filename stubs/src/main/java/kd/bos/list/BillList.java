// Stand-in for the host platform's bill list control: the focused row is the first selected row of the list view.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Meta;

import host.HostView;

public class BillList extends kd.bos.form.control.Control {
    public Object getFocusRowPkId() {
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
}
