// Stand-in for the maker's SIT library: history-versioned base data; a page opened with custom param "hisPage" is a history page.
package kd.sit.sitbp.business.history;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    public static boolean isHisPage(IFormView view) {
        Object hisPage = view.getFormShowParameter().getCustomParam("hisPage");
        return hisPage != null && !String.valueOf(hisPage).isEmpty();
    }
}
