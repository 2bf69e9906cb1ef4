// Stand-in for the SIT library's calculation-step helper; outside a calculation-step drawer it leaves the open style as it is.
package kd.sit.sitbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class CalStepHelper {
    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
    }
}
