// Stand-in for the maker's tab-title helper: the page's caption gets the suffix (recorded by the view as "tabName").
package kd.sit.sitbp.business.tab;

import host.HostView;
import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        String caption = view.getFormShowParameter().getCaption();
        String tabName = caption == null ? suffix : caption + " - " + suffix;
        view.getFormShowParameter().setCaption(tabName);
        ((HostView) view).record.put("tabName", tabName);
    }
}
