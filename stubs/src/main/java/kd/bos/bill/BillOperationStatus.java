// Stand-in for the host platform's bill status (add, edit, view).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
