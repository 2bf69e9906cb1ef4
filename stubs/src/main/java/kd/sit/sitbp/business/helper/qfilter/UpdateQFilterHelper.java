// Stand-in for the maker's filter rewriting helper: a filter on a reference's id becomes one on the names of those records.
package kd.sit.sitbp.business.helper.qfilter;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UpdateQFilterHelper {
    public static void updateQFilter(List<QFilter> filters, String idField, String nameField, String entity) {
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter != null && idField.equals(filter.getProperty())) {
                List<Object> names = Store.select(entity, new QFilter("id", filter.getCP(), filter.getValue())).stream()
                    .map(row -> row.get("name")).toList();
                filters.set(i, new QFilter(nameField, "in", names));
            }
        }
    }
}
