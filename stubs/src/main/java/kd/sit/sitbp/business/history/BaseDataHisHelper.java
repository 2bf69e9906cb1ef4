// Stand-in for the maker's SIT helper of history-versioned basedata: the fields to load for an entity, the current-version condition.
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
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
