// Stand-in for the maker's SIT calculation-step helper: a form opened from a page inside a step container opens in that container.
package kd.sit.sitbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class CalStepHelper {
    /** When the opener sits in a step container (custom param calStepTargetKey), the form opens in that container. */
    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
        Object target = view.getFormShowParameter().getCustomParam("calStepTargetKey");
        if (target != null) {
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(String.valueOf(target));
        }
    }
}
