// Stand-in for the maker's SIT history helper: history pages of versioned base data (custom param hisPage).
package kd.sit.sitbp.business.history;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static boolean isHisPage(IFormView view) {
        Object hisPage = view.getFormShowParameter().getCustomParam("hisPage");
        return hisPage != null && !String.valueOf(hisPage).isEmpty();
    }

    /** On a history page the default current-version filter goes, so that every version is listed. */
    public static void removeDefaultHRQFilter(IFormView view, List<QFilter> filters) {
        if (isHisPage(view)) {
            filters.removeIf(f -> f != null && "iscurrentversion".equals(f.getProperty()));
        }
    }
}
