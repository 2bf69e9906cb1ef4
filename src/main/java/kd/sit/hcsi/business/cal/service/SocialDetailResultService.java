package kd.sit.hcsi.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;

/**
 * 社保计算明细的结果：明细行的险种项目值、合计项目值、被调整的单元格，以及按险种项目汇总的合计。
 * <p>
 * A detail (hcsi_calperson) holds one entry row per insurance item (entryentity: insuranceitem, itemvalue); a sum
 * item (sitbs_sumitem) totals its member items (entryentity.insuranceitem); an adjustment (hcsi_sinsuradjrec of the
 * detail's task and insured file) names the items it changed in its entry rows (insuranceitem).
 */
public final class SocialDetailResultService {
    private static final SocialDetailResultService INSTANCE = new SocialDetailResultService();
    private static final String ENTRY = "entryentity";

    private SocialDetailResultService() {
    }

    public static SocialDetailResultService getInstance() {
        return INSTANCE;
    }

    /**
     * Writes each detail row's item values under the items' column keys (a sum item: the total of its members), and
     * puts into coverOut, per row index, the column keys of the insurance items an adjustment changed.
     */
    public void inputDetailResultToDetailCol(DynamicObjectCollection rows, List<InsuredStandard> items, String entityId,
            Map<Integer, Set<String>> coverOut) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        Map<Long, DynamicObject> details = new HashMap<>(rows.size());
        for (DynamicObject detail : new HRBaseServiceHelper(entityId).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)})) {
            details.put(detail.getLong("id"), detail);
        }
        Map<Long, Set<Long>> members = sumItemMembers(items);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject detail = details.get(row.getLong("id"));
            if (detail == null) {
                continue;
            }
            Map<Long, Object> values = new HashMap<>();
            for (DynamicObject entry : detail.getDynamicObjectCollection(ENTRY)) {
                values.put(entry.getLong("insuranceitem"), entry.get("itemvalue"));
            }
            Set<Long> adjusted = adjustedItems(detail);
            Set<String> cover = new LinkedHashSet<>();
            for (InsuredStandard item : items) {
                String columnKey = SocialInsuranceCalHelper.getColumnKey(item);
                if (InsuredStandard.TYPE_SUM_ITEM.equals(item.getType())) {
                    BigDecimal total = BigDecimal.ZERO;
                    for (Long member : members.getOrDefault(item.getInsuredItemId(), new HashSet<>())) {
                        Object value = values.get(member);
                        total = value == null ? total : total.add(new BigDecimal(value.toString()));
                    }
                    row.set(columnKey, total);
                } else {
                    row.set(columnKey, values.get(item.getInsuredItemId()));
                    if (adjusted.contains(item.getInsuredItemId())) {
                        cover.add(columnKey);
                    }
                }
            }
            if (!cover.isEmpty()) {
                coverOut.put(i, cover);
            }
        }
    }

    /** The member insurance items of each sum item among the items. */
    private Map<Long, Set<Long>> sumItemMembers(List<InsuredStandard> items) {
        List<Long> sumItemIds = new ArrayList<>();
        for (InsuredStandard item : items) {
            if (InsuredStandard.TYPE_SUM_ITEM.equals(item.getType())) {
                sumItemIds.add(item.getInsuredItemId());
            }
        }
        Map<Long, Set<Long>> members = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_sumitem").queryOriginalCollection("id,entryentity.insuranceitem.id",
                new QFilter[]{new QFilter("id", "in", sumItemIds)})) {
            members.computeIfAbsent(row.getLong("id"), k -> new HashSet<>()).add(row.getLong("entryentity.insuranceitem.id"));
        }
        return members;
    }

    /** The insurance items that adjustments of the detail's task and insured file changed. */
    private Set<Long> adjustedItems(DynamicObject detail) {
        Set<Long> items = new HashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper("hcsi_sinsuradjrec").queryOriginalCollection("entryentity.insuranceitem.id",
                new QFilter[]{new QFilter("sinsurtask", "=", detail.getLong("sinsurtask")),
                    new QFilter("sinsurfile", "=", detail.getLong("sinsurfile"))})) {
            items.add(row.getLong("entryentity.insuranceitem.id"));
        }
        return items;
    }

    /**
     * The total per insurance item over the details the filters select; a filter on an entryentity field selects the
     * entry rows that are summed.
     */
    public Map<Long, BigDecimal> getSumValue(List<QFilter> filters) {
        List<QFilter> detailFilters = new ArrayList<>();
        List<QFilter> entryFilters = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null && filter.getProperty().startsWith(ENTRY + ".")) {
                entryFilters.add(new QFilter(filter.getProperty().substring(ENTRY.length() + 1), filter.getCP(), filter.getValue()));
            } else if (filter != null) {
                detailFilters.add(filter);
            }
        }
        Map<Long, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject detail : SocialInsuranceCalHelper.CAL_PERSON_HELPER.loadDynamicObjectArray(detailFilters.toArray(new QFilter[0]))) {
            for (DynamicObject entry : detail.getDynamicObjectCollection(ENTRY)) {
                if (QFilter.testAll(entry, entryFilters.toArray(new QFilter[0]))) {
                    sums.merge(entry.getLong("insuranceitem"), entry.getBigDecimal("itemvalue"), BigDecimal::add);
                }
            }
        }
        return sums;
    }
}
