package kd.sit.hcsi.business.caladjust.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保计算结果调整数据：调整记录及其变更明细的查询。
 */
public final class AdjustDataHelper {
    /** 调整记录：每行一条调整，单据体 entryentity 为其变更明细 */
    private static final String ADJUST_RECORD = "hcsi_sinsuradjrec";
    private static final String ENTRY = "entryentity";
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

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
}
