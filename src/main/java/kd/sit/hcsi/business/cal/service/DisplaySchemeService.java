package kd.sit.hcsi.business.cal.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 计算明细的显示方案：任务适用的方案（任务的福利缴纳单位上已审核、可用的方案，默认方案优先）及方案的排序。
 */
public final class DisplaySchemeService {
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hcsi_displayscheme");
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    private DisplaySchemeService() {
    }

    /** The display scheme of the task's welfare payer (audited, enabled, the default one first); null when none. */
    public static Long getDisplaySchemaIdByTaskId(Long taskId) {
        List<DynamicObject> tasks = TASK_HELPER.queryOriginalCollection("welfarepayer.id",
            new QFilter[]{new QFilter("id", "=", taskId)});
        if (tasks.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", tasks.get(0).getLong("welfarepayer.id"))
            .and("status", "=", "C").and("enable", "=", "1");
        DynamicObjectCollection schemes = SCHEME_HELPER.queryOriginalCollection("id", new QFilter[]{filter}, "isdefault desc,id asc");
        return schemes.isEmpty() ? null : schemes.get(0).getLong("id");
    }

    /** The order of the scheme: orderBy (its field orderby, e.g. "sinsurfilev.number desc") and the fields it sorts on. */
    public static Map<String, Object> getDisplaySchemaDataById(Long displaySchId, IFormView view) {
        Map<String, Object> data = new HashMap<>(4);
        DynamicObjectCollection schemes = SCHEME_HELPER.queryOriginalCollection("orderby",
            new QFilter[]{new QFilter("id", "=", displaySchId)});
        String orderBy = schemes.isEmpty() ? null : schemes.get(0).getString("orderby");
        Set<String> fields = new LinkedHashSet<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                if (!part.trim().isEmpty()) {
                    fields.add(part.trim().split("\\s+")[0]);
                }
            }
        }
        data.put("orderBy", orderBy);
        data.put("orderByFieldSet", fields);
        return data;
    }
}
