// Stand-in for the maker's SIT list-page helper: the default order of an entity's list from the form metadata ("order").
package kd.sit.sitbp.business.helper.listpage;

import java.util.StringJoiner;

import host.Meta;

public class ListPageHelper {
    public static StringJoiner getOrderFromMetaCfg(String entity, boolean withDefault, boolean reverse) {
        StringJoiner order = new StringJoiner(",");
        for (String item : Meta.strings(entity, "order")) {
            order.add(item);
        }
        return order;
    }
}
