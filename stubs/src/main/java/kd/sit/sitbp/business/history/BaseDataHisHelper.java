// Stand-in for the maker's SIT helper of history-versioned basedata: history pages (custom param hisPage), the fields to load for an entity, the current-version condition.
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import host.Meta;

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

    /** "id" and the fields that the form metadata lists for the entity. */
    public static String getSelectProperties(String entityName) {
        List<String> fields = new ArrayList<>(List.of("id"));
        fields.addAll(Meta.fields(entityName, entityName));
        return String.join(",", fields);
    }

    /** Adds the current-version condition to the filter. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", "1"));
    }
}
