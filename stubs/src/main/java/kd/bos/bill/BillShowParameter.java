// Stand-in for the host platform's show parameter of a bill form: the primary key of the bill shown.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }


    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
