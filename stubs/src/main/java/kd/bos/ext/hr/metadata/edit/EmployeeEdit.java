// Stand-in for the host platform's employee field control (a base-data field).
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class EmployeeEdit extends BasedataEdit {
}
