package kd.sit.hcsi.business.caladjust.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 社保计算结果调整数据：调整记录及其变更明细的查询。
 */
public final class AdjustDataHelper {
    /** 调整记录：每行一条调整，单据体 entryentity 为其变更明细 */
    private static final String ADJUST_RECORD = "hcsi_sinsuradjrec";
    private static final String ENTRY = "entryentity";
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    /** App cache of the adjustable items of a task, keyed by the page id of the detail list. */
    public static final String ITEM_CACHE = "hcsi_adjustitem";

    private AdjustDataHelper() {
    }

    /** The distinct insured-file ids of the calculation persons matching the filter; never null. */
    public static List<Long> queryCalPersonFileIds(QFilter calPersonFilter) {
        Set<Long> fileIds = new LinkedHashSet<>();
        for (DynamicObject row : CAL_PERSON_HELPER.queryOriginalCollection("sinsurfile.id", new QFilter[]{calPersonFilter})) {
            fileIds.add(row.getLong("sinsurfile.id"));
        }
        return new ArrayList<>(fileIds);
    }

    public static QFilter getAdjustDataDetailRecordQFilter(Long adjustDataId) {
        return new QFilter("id", "=", adjustDataId);
    }

    /**
     * The change history of the matching adjustment records, one plain row per entry row, holding the selected
     * fields under their names as given (entryentity.xxx).
     */
    public static List<DynamicObject> queryAdjustDataDetailRecord(String selectFields, QFilter filter) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : new HRBaseServiceHelper(ADJUST_RECORD).loadDynamicObjectArray(new QFilter[]{filter})) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection(ENTRY);
            for (DynamicObject entry : entries) {
                DynamicObject row = new DynamicObject(ADJUST_RECORD);
                for (String field : selectFields.split(",")) {
                    String name = field.trim();
                    row.set(name, name.startsWith(ENTRY + ".") ? entry.get(name.substring(ENTRY.length() + 1)) : record.get(name));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Details that may be adjusted: calculated (calstatus 2) and not audited. */
    private static QFilter adjustableFilter() {
        return new QFilter("calstatus", "=", "2").and("status", "!=", "C");
    }

    /** The details that may be adjusted (or their adjustments exported) by the user for the operation. */
    public static QFilter getAdjustFilter(String opKey) {
        return adjustableFilter().and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
    }

    /** Those of the details that the user's data rule for the operation admits, in the given order. */
    public static List<Object> getCalPersonIdsWithAdjustAuthor(List<Object> ids, String opKey) {
        Set<Long> permitted = new HashSet<>();
        for (DynamicObject row : CAL_PERSON_HELPER.queryOriginalCollection("id", new QFilter[]{new QFilter("id", "in", ids),
                SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey)})) {
            permitted.add(row.getLong("id"));
        }
        List<Object> result = new ArrayList<>();
        for (Object id : ids) {
            if (permitted.contains(Long.valueOf(String.valueOf(id)))) {
                result.add(id);
            }
        }
        return result;
    }

    /** The task's details that may be adjusted, among the ids (all of them for none); with the adjusting data rule when asked. */
    public static QFilter getCalPersonFilter(List<?> ids, Long taskId, boolean withDataRule) {
        QFilter filter = new QFilter("sinsurtask", "=", taskId).and(adjustableFilter());
        if (!ids.isEmpty()) {
            filter.and("id", "in", ids);
        }
        if (withDataRule) {
            filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter("donothing_adjustdetail"));
        }
        return filter;
    }

    public static List<DynamicObject> queryCalPersonInfo(String selectFields, QFilter filter) {
        return CAL_PERSON_HELPER.queryOriginalCollection(selectFields, new QFilter[]{filter});
    }

    /** Caches the task's adjustable items (column key to item name) under the page id, for the adjust and view pages. */
    public static void assembleAndCacheItemMap(Long taskId, String pageId) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        for (InsuredStandard item : SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(taskId, false)) {
            items.put(SocialInsuranceCalHelper.getColumnKey(item), item.getInsuredItemName());
        }
        SITAppCache.get(ITEM_CACHE).put(pageId, items);
    }
}
