// Stand-in for the maker's SIT library filter rewriter: a filter on a reference's display field becomes an id filter on the referenced rows that match.
package kd.sit.sitbp.business.helper.qfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UpdateQFilterHelper {
    public static void updateQFilter(List<QFilter> filters, String idField, String nameField, String entity) {
        String shownField = nameField.substring(nameField.lastIndexOf('.') + 1);
        for (ListIterator<QFilter> it = filters.listIterator(); it.hasNext();) {
            QFilter filter = it.next();
            if (filter != null && nameField.equals(filter.getProperty())) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : Store.select(entity, new QFilter(shownField, filter.getCP(), filter.getValue()))) {
                    ids.add(row.getPkValue());
                }
                it.set(new QFilter(idField, "in", ids));
            }
        }
    }
}
