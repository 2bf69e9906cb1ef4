// Stand-in for the maker's SIT helper of history-versioned basedata: the fields to load for an entity.
package kd.sit.sitbp.business.history;

import java.util.ArrayList;
import java.util.List;

import host.Meta;

public class BaseDataHisHelper {
    /** "id" and the fields that the form metadata lists for the entity. */
    public static String getSelectProperties(String entityName) {
        List<String> fields = new ArrayList<>(List.of("id"));
        fields.addAll(Meta.fields(entityName, entityName));
        return String.join(",", fields);
    }
}
