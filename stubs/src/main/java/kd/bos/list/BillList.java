// Stand-in for the host platform's bill list control: the focused row is the first selected row of the list view.
package kd.bos.list;

import java.util.List;

import host.HostView;

public class BillList extends kd.bos.form.control.Control {
    public Object getFocusRowPkId() {
        List<Object> selected = ((HostView) getView()).selectedPks();
        return selected.isEmpty() ? null : selected.get(0);
    }
}
