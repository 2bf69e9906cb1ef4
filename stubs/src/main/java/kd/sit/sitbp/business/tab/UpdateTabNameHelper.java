// Stand-in for the maker's SIT library tab-name helper: the page caption becomes the value of a field, or gets a suffix (recorded by the view as "tabName").
package kd.sit.sitbp.business.tab;

import host.HostView;
import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    public static void updateTabName(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        if (value != null) {
            view.getFormShowParameter().setCaption(String.valueOf(value));
            ((HostView) view).record.put("tabName", String.valueOf(value));
        }
    }

    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        String caption = view.getFormShowParameter().getCaption();
        String tabName = caption == null ? suffix : caption + " - " + suffix;
        view.getFormShowParameter().setCaption(tabName);
        ((HostView) view).record.put("tabName", tabName);
    }
}
