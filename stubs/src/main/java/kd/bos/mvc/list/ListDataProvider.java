// Stand-in for the host platform's list data provider: reads the page of rows of the list's entity from the store; whether a select-all hands over only primary keys.
package kd.bos.mvc.list;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final QueryBuilder queryBuilder = new QueryBuilder();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.select(queryBuilder.getEntityName(), queryBuilder.getFilters().toArray(new QFilter[0]));
        Store.sort(rows, queryBuilder.getOrderBy());
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(queryBuilder.getEntityName()), null);
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** What the host reads of the provider. */
    public boolean onlyPKForSelectAll() {
        return isOnlyPK4SelectedAllRows();
    }
}
