package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITPageCache;

/**
 * 计算明细的显示方案：任务适用的方案（任务的福利缴纳单位上已审核、可用的方案，默认方案优先）及方案的排序。
 */
public final class DisplaySchemeService {
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hcsi_displayscheme");
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    /** Page-cache key of a scheme's display information, followed by the scheme id. */
    private static final String CACHE_KEY = "displaySchemaInfo_";

    private DisplaySchemeService() {
    }

    /** The display scheme of the task's welfare payer (audited, enabled, the default one first); null when none. */
    public static Long getDisplaySchemaIdByTaskId(Long taskId) {
        List<DynamicObject> tasks = TASK_HELPER.queryOriginalCollection("welfarepayer.id",
            new QFilter[]{new QFilter("id", "=", taskId)});
        if (tasks.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("welfarepayer.fbasedataid.id", "=", tasks.get(0).getLong("welfarepayer.id"))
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

    /**
     * The display information of a scheme, from the page cache or else read and cached: its order (see
     * getDisplaySchemaDataById), highlightColor (field highlightcolor) and, from its entry rows (field: a list field key,
     * or itemclasstype sitbs_insuranceitem / sitbs_sumitem with item; showname; freeze), schInfoDataList (field, showname,
     * itemclasstype per row, an item's field being its column key), insuranceItemList, sumItemList and freezeColSet.
     */
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long schId, IFormView view) {
        String cached = view.getPageCache().get(CACHE_KEY + schId);
        if (cached != null) {
            return SerializationUtils.deSerializeFromBase64(cached);
        }
        HashMap<String, Object> info = new HashMap<>(getDisplaySchemaDataById(schId, view));
        ArrayList<InsuredStandard> insuranceItems = new ArrayList<>();
        ArrayList<InsuredStandard> sumItems = new ArrayList<>();
        ArrayList<Map<String, String>> schInfoDataList = new ArrayList<>();
        HashSet<String> freezeColSet = new HashSet<>();
        DynamicObject scheme = SCHEME_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", schId)});
        for (DynamicObject entry : scheme == null ? new ArrayList<DynamicObject>() : scheme.getDynamicObjectCollection("entryentity")) {
            String itemClassType = entry.getString("itemclasstype");
            String field = entry.getString("field");
            if ("sitbs_insuranceitem".equals(itemClassType) || "sitbs_sumitem".equals(itemClassType)) {
                List<InsuredStandard> items = SocialInsuranceCalHelper.getInsuredStandards(itemClassType,
                    new QFilter("id", "=", entry.getLong("item")));
                if (items.isEmpty()) {
                    continue;
                }
                ("sitbs_sumitem".equals(itemClassType) ? sumItems : insuranceItems).add(items.get(0));
                field = SocialInsuranceCalHelper.getColumnKey(items.get(0));
            }
            HashMap<String, String> schInfo = new HashMap<>(4);
            schInfo.put("field", field);
            schInfo.put("showname", entry.getString("showname"));
            schInfo.put("itemclasstype", itemClassType);
            schInfoDataList.add(schInfo);
            if (entry.getBoolean("freeze")) {
                freezeColSet.add(field);
            }
        }
        info.put("highlightColor", scheme == null ? null : scheme.getString("highlightcolor"));
        info.put("insuranceItemList", insuranceItems);
        info.put("sumItemList", sumItems);
        info.put("schInfoDataList", schInfoDataList);
        info.put("freezeColSet", freezeColSet);
        view.getPageCache().put(CACHE_KEY + schId, SerializationUtils.serializeToBase64(info));
        return info;
    }

    /** Drops the cached display information of a scheme. */
    public static void clearPageCache(SITPageCache pageCache, Long schId) {
        pageCache.remove(CACHE_KEY + schId);
    }

    /** The task (with its welfare payer), or null when it was deleted. */
    public static DynamicObject getSinsurTask(Long taskId) {
        return TASK_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", taskId)});
    }

    /** The number of display schemes that match. */
    public static int count(QFilter filter) {
        return SCHEME_HELPER.queryOriginalCollection("id", new QFilter[]{filter}).size();
    }
}
