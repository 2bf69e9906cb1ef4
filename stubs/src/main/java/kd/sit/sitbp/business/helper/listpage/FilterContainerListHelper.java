// Stand-in for the maker's filter-panel helper: an F7 of the panel offers only the records that the list's rows refer to.
package kd.sit.sitbp.business.helper.listpage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;

public class FilterContainerListHelper {
    public static void setQFilters(BillList billList, List<QFilter> f7Filters, String refEntityId, String filterType) {
        String entity = ((IListView) billList.getView()).getBillFormId();
        JSONObject refs = Meta.form(entity).getJSONObject("refs");
        if (refs == null) {
            return;
        }
        Set<Object> ids = new LinkedHashSet<>();
        List<DynamicObject> rows = Store.select(entity, billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]));
        for (Map.Entry<String, Object> ref : refs.entrySet()) {
            if (ref.getValue().equals(refEntityId)) {
                for (DynamicObject row : rows) {
                    DynamicObject target = row.getDynamicObject(ref.getKey());
                    if (target != null) {
                        ids.add(target.getPkValue());
                    }
                }
            }
        }
        f7Filters.add(new QFilter("id", "in", ids));
    }
}
