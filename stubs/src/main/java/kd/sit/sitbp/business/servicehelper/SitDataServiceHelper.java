// Stand-in for the maker's SIT library: display texts of combo fields ("combos" of the entity's form metadata) and of boolean fields.
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class SitDataServiceHelper {
    /** Per field: stored value to display text. */
    public static Map<String, Map<String, String>> resolveCombAndBooleanValues(String entity, List<String> props, boolean withBoolean) {
        JSONObject combos = Meta.form(entity).getJSONObject("combos");
        Map<String, Map<String, String>> result = new HashMap<>();
        for (String prop : props) {
            if (combos != null && combos.containsKey(prop)) {
                Map<String, String> items = new HashMap<>();
                combos.getJSONObject(prop).forEach((k, v) -> items.put(k, String.valueOf(v)));
                result.put(prop, items);
            } else if (withBoolean) {
                result.put(prop, Map.of("true", "是", "false", "否", "1", "是", "0", "否"));
            }
        }
        return result;
    }
}
