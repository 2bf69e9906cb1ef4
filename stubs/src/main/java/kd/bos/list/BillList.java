// Stand-in for the host platform's list control: the selection and the focused row of its list view.
package kd.bos.list;

import host.HostView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private Object focusRowPkId;

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((HostView) getView()).getSelectedRows();
    }
}
