// Stand-in for the host platform's bill list control: the entity listed and the focused row of its view.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }
}
