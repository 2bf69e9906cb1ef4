// Stand-in for the host platform's list data provider: the filtered, ordered rows of the store, the totals of the summed fields, and whether a select-all hands over only primary keys.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private DynamicObjectType rowType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private final QueryBuilder queryBuilder = new QueryBuilder();

    /** Set by the host before it loads a page. */
    public void init(String entityId, DynamicObjectType rowType, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.rowType = rowType;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    private List<DynamicObject> rows() {
        List<DynamicObject> rows = Store.select(entityId, qFilters.toArray(new QFilter[0]));
        Store.sort(rows, orderBy);
        return rows;
    }

    /** The rows from start, at most limit of them (0: all), as rows of the list's entity type. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> rows = rows();
        for (int i = start; i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject row = new DynamicObject(rowType);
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
