// Stand-in for the host platform's list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();

    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRowInfo();
}
