// Stand-in for the host platform's list data provider: reads the page of rows of the list's entity from the store (copies of the list's entity type), the totals of the summed fields; whether a select-all hands over only primary keys.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private final QueryBuilder queryBuilder = new QueryBuilder();
    private DynamicObjectType entityType;

    /** The type of the page's rows (the list's entity type); rows are handed out as copies of that type. */
    public void setEntityType(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getQFilters() {
        return queryBuilder.getFilters();
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    private List<DynamicObject> rows() {
        List<DynamicObject> rows = Store.select(queryBuilder.getEntityName(), queryBuilder.getFilters().toArray(new QFilter[0]));
        Store.sort(rows, queryBuilder.getOrderBy());
        return rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = rows();
        DynamicObjectType type = entityType != null ? entityType : new DynamicObjectType(queryBuilder.getEntityName());
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject row = new DynamicObject(type);
            row.values().putAll(rows.get(i).values());
            page.add(row);
        }
        return page;
    }

    /** The total of each summed field that the stored rows carry. */
    public List<SummaryResult> getSummaryResults() {
        List<SummaryResult> results = new ArrayList<>();
        List<DynamicObject> rows = rows();
        for (ListField field : queryBuilder.getSumFields()) {
            if (rows.stream().anyMatch(r -> r.containsProperty(field.getKey()))) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject r : rows) {
                    sum = sum.add(r.getBigDecimal(field.getKey()));
                }
                results.add(new SummaryResult(field.getKey(), sum, 1));
            }
        }
        return results;
    }

    /** What the host reads of the provider. */
    public boolean onlyPKForSelectAll() {
        return isOnlyPK4SelectedAllRows();
    }
}
