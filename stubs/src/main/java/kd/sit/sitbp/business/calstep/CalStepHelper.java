// Stand-in for the maker's SIT library calculation-step helper: opens a page as a drawer.
package kd.sit.sitbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class CalStepHelper {
    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
        parameter.getOpenStyle().setShowType(ShowType.Drawer);
    }
}
