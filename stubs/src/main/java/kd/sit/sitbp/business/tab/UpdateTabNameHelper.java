// Stand-in for the maker's SIT library tab-name helper: the page caption becomes the value of a field.
package kd.sit.sitbp.business.tab;

import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        if (value != null) {
            view.getFormShowParameter().setCaption(String.valueOf(value));
        }
    }
}
