// Stand-in for the host platform's show parameter of a base-data form: the primary key of the record shown.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
