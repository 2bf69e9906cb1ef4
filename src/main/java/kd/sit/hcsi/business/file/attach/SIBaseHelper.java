/*
 * Checks a social-insurance file's payment bases against the lower and upper limits of its
 * standard, loads current payment-base records, and runs batch base calculations.
 * validateTopBottomBase first resolves the file's current version. It then asks
 * queryInsuranceTypeAttrSetting which pay bases each welfare type uses, and asks
 * querySinsurFileRefStandardItem for the limits in force on each row's date. baseCalPublish groups
 * files by payer, drops payers without a calculation rule, and saves a record with one detail per
 * file. It then hands the file-by-file calculation to a background thread, which fills each detail
 * and raises the record's success or failure counter under a class-wide lock.
 */
package kd.sit.hcsi.business.file.attach;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * Payment bases (hcsi_sibase) of social-insurance files: the welfare types' attribute settings,
 * the limits of the file's insurance standard, the file's current bases and the pages that show
 * them.
 * <p>
 * Data read: a welfare type (sitbs_welfaretype) lists the insurance-type attributes it uses in
 * its entry {@code attrentry} (field {@code attr}: the attribute id). A standard (sitbs_sinsurstd)
 * holds its item values in {@code entryentity} rows (welfaretype, insurtypeattr: attribute id,
 * value, and an optional validity bsed..bsled). Versions of a file share {@code boid}; the
 * current one has {@code iscurrentversion}. A base record saved again becomes history
 * ({@code iscurrentversion} false). A batch base calculation is a record (hcsi_basecalrec) with one
 * detail (hcsi_basecaldet) per file.
 */
public final class SIBaseHelper {
    private static final String SIBASE = "hcsi_sibase";
    private static final String SINSURFILE = "hcsi_sinsurfile";
    /**
     * Callback id that the confirm dialog of showChangeForm reports back to the plugin with the
     * user's answer.
     */
    private static final String CONTINUE_CLOSE = "continue_close";
    private static final String RECORD_ENTITY = "hcsi_basecalrec";
    private static final String DETAIL_ENTITY = "hcsi_basecaldet";

    private SIBaseHelper() {
    }

    /**
     * Welfare type id to (attribute id to whether the type uses it), for the types that have
     * attribute settings; each such entry holds every requested attribute id.
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Collection<Long> welfareTypeIds,
        Collection<Long> attrIds) {
        // Null or empty welfare type ids yield this empty map without querying.
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(16);
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            return result;
        }
        // Only the id and the attribute column of the entry rows are loaded.
        DynamicObject[] welfareTypes = new HRBaseServiceHelper("sitbs_welfaretype").load("id,attrentry.attr",
            new QFilter[] {new QFilter("id", "in", welfareTypeIds)});
        for (DynamicObject welfareType : welfareTypes) {
            Set<Long> usedAttrIds = new LinkedHashSet<>();
            for (DynamicObject attrRow : welfareType.getDynamicObjectCollection("attrentry")) {
                usedAttrIds.add(attrRow.getLong("attr"));
            }
            // A type with no attribute rows gets no entry at all, so callers see null for it
            // rather than a map of false values.
            if (usedAttrIds.isEmpty()) {
                continue;
            }
            Map<Long, Boolean> flags = new HashMap<>(attrIds.size());
            // Example: the type lists attributes {10, 20} and ids [10, 30] are requested, giving
            // {10: true, 30: false}.
            for (Long attrId : attrIds) {
                flags.put(attrId, usedAttrIds.contains(attrId));
            }
            result.put(welfareType.getLong("id"), flags);
        }
        return result;
    }

    /**
     * Adds one message for each payment base of an insured row that the row's welfare type uses
     * and that lies outside the lower or upper limit of the file's standard on the row's start
     * date (today when it has none).
     */
    public static void validateTopBottomBase(List<String> errorMessages, List<DynamicObject> rows, DynamicObject sinSurFile) {
        // Without a file or rows there is nothing to check, and no message is added.
        if (sinSurFile == null || rows == null || rows.isEmpty()) {
            return;
        }
        // Limits come from the standard of the file's current version, which may differ from the
        // version passed in.
        DynamicObject version = querySinSurFileVersion(sinSurFile.getLong("id"));
        if (version == null) {
            return;
        }
        // The four limit attribute ids must be distinct, since a BiMap rejects a value already
        // bound to another key; the map is later inverted to turn standard rows' attribute ids
        // into keys.
        BiMap<String, Long> limitAttrs = HashBiMap.create();
        for (InsurTypeAttrEnum attr : Arrays.asList(InsurTypeAttrEnum.BOTTOM_BASE_OF_EMPLOYEE, InsurTypeAttrEnum.TOP_BASE_OF_EMPLOYEE,
            InsurTypeAttrEnum.BOTTOM_BASE_OF_COMPANY, InsurTypeAttrEnum.TOP_BASE_OF_COMPANY)) {
            limitAttrs.put(attr.getKey(), attr.getId());
        }
        List<Long> welfareTypeIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            welfareTypeIds.add(row.getLong("welfaretype.id"));
        }
        // Only the employee and company pay-base attributes are asked for, so each returned entry
        // holds exactly these two flags.
        Map<Long, Map<Long, Boolean>> settings = queryInsuranceTypeAttrSetting(welfareTypeIds,
            Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
        for (DynamicObject row : rows) {
            long welfareTypeId = row.getLong("welfaretype.id");
            Map<Long, Boolean> used = settings.get(welfareTypeId);
            // Rows not marked insured, and rows whose welfare type has no attribute settings, are
            // skipped.
            if (!row.getBoolean("insured") || used == null) {
                continue;
            }
            // A row without a start date is checked against the limits in force today.
            Date date = row.getDate("startdate") == null ? new Date() : row.getDate("startdate");
            // The standard is read again for each row because each row can have its own date. The
            // getOrDefault chain gives an empty map when the standard is missing or has no items
            // for this type, so every limit is null and nothing is reported.
            Map<String, Object> limits = querySinsurFileRefStandardItem(version, version.getLong("sinsurstd.id"), date, limitAttrs)
                .getOrDefault(version.getLong("id"), Collections.emptyMap()).getOrDefault(welfareTypeId, Collections.emptyMap());
            String welfareTypeName = row.getString("welfaretype.name");
            // The flag is present for every type in the settings, because both pay-base ids were
            // requested.
            if (used.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                checkLimit(errorMessages, welfareTypeName, ResManager.loadKDString("个人缴费基数", "SIBaseHelper_0", "sit-hcsi-business"),
                    row.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()), limits.get(InsurTypeAttrEnum.BOTTOM_BASE_OF_EMPLOYEE.getKey()),
                    limits.get(InsurTypeAttrEnum.TOP_BASE_OF_EMPLOYEE.getKey()));
            }
            if (used.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                checkLimit(errorMessages, welfareTypeName, ResManager.loadKDString("单位缴费基数", "SIBaseHelper_1", "sit-hcsi-business"),
                    row.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()), limits.get(InsurTypeAttrEnum.BOTTOM_BASE_OF_COMPANY.getKey()),
                    limits.get(InsurTypeAttrEnum.TOP_BASE_OF_COMPANY.getKey()));
            }
        }
    }

    private static void checkLimit(List<String> errorMessages, String welfareTypeName, String baseName, Object base, Object bottom,
        Object top) {
        BigDecimal value = decimal(base);
        BigDecimal low = decimal(bottom);
        BigDecimal high = decimal(top);
        // A missing base passes. Otherwise the base must lie within both bounds inclusive, and a
        // missing bound is open. Example: base 3000 with limits [3500, 20000] fails because 3000
        // is below 3500.
        if (value == null || (low == null || value.compareTo(low) >= 0) && (high == null || value.compareTo(high) <= 0)) {
            return;
        }
        // A missing bound is shown as "-" in the message.
        errorMessages.add(ResManager.loadKDString("{0}：{1}{2}不在参保标准上下限[{3}, {4}]内。", "SIBaseHelper_2", "sit-hcsi-business",
            welfareTypeName, baseName, value.toPlainString(), low == null ? "-" : low.toPlainString(),
            high == null ? "-" : high.toPlainString()));
    }

    private static BigDecimal decimal(Object value) {
        // Null and the empty string mean no value. A BigDecimal is kept as is. Anything else goes
        // through its string form, so an Integer 5000 becomes 5000, while non-numeric text throws
        // NumberFormatException.
        return value == null || "".equals(value) ? null
            : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    public static DynamicObject querySinSurFile(long sinSurFileId) {
        // Loads the full file record by id, or null when no file has that id.
        return new HRBaseServiceHelper(SINSURFILE).loadDynamicObject(new QFilter("id", "=", sinSurFileId).toArray());
    }

    /** The current version of the file (the versions share boid), or the file itself when none is marked current. */
    public static DynamicObject querySinSurFileVersion(Long sinSurFileId) {
        // A null id is looked up as 0.
        DynamicObject file = querySinSurFile(sinSurFileId == null ? 0L : sinSurFileId);
        if (file == null) {
            return null;
        }
        // A file with boid 0 stands for its own business object, so its id is used as the boid.
        long boId = file.getLong("boid") == 0L ? file.getLong("id") : file.getLong("boid");
        DynamicObject current = new HRBaseServiceHelper(SINSURFILE).loadDynamicObject(
            new QFilter("boid", "=", boId).and("iscurrentversion", "=", "1").toArray());
        // When no version is marked current, the looked-up file itself is returned.
        return current == null ? file : current;
    }

    /**
     * The standard's item values in force on the date, for the attributes of the map: file
     * version id to welfare type id to attribute key to value.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(DynamicObject fileVersion,
        long sinsurStdId, Date date, BiMap<String, Long> attrKeyToId) {
        Map<Long, Map<String, Object>> byWelfareType = new HashMap<>(16);
        // A missing standard leaves the inner map empty, but the result still carries the version
        // id key.
        DynamicObject standard = new HRBaseServiceHelper("sitbs_sinsurstd").loadDynamicObject(new QFilter("id", "=", sinsurStdId).toArray());
        if (standard != null) {
            BiMap<Long, String> attrIdToKey = attrKeyToId.inverse();
            for (DynamicObject item : standard.getDynamicObjectCollection("entryentity")) {
                // Standard rows whose attribute is not in the requested map have no key and are
                // ignored.
                String key = attrIdToKey.get(item.getLong("insurtypeattr"));
                Date begin = item.getDate("bsed");
                Date end = item.getDate("bsled");
                // Both validity ends are inclusive and open when empty, so a row whose end date
                // equals the query date still applies.
                if (key != null && (begin == null || !begin.after(date)) && (end == null || !end.before(date))) {
                    // If two rows in force give the same type and attribute, the later row
                    // overwrites the earlier value.
                    byWelfareType.computeIfAbsent(item.getLong("welfaretype.id"), k -> new HashMap<>(8)).put(key, item.get("value"));
                }
            }
        }
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(2);
        // The single outer key is the version id, which validateTopBottomBase uses for its lookup.
        result.put(fileVersion.getLong("id"), byWelfareType);
        return result;
    }

    /** The file's current payment-base records (not the history). */
    public static DynamicObject[] getsIBases(Long sinSurFileId) {
        // Keeps every row whose current-version flag is not false; the select list is the card
        // fields below.
        return new HRBaseServiceHelper(SIBASE).load(String.join(",", getsIBaseFields()),
            new QFilter[] {new QFilter("sinsurfile", "=", sinSurFileId), new QFilter("iscurrentversion", "!=", "0")});
    }

    /** The fields of a payment-base record that the payment-base card shows. */
    public static List<String> getsIBaseFields() {
        return Arrays.asList("welfaretype", "insured", InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),
            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), "startdate", "enddate");
    }

    /** The ids of those files that have payment-base records. */
    public static Set<Long> querySIBasesBySinSurFileIds(List<Long> sinSurFileIds) {
        // The linked set keeps the first-seen order and drops repeats when a file has several base
        // records.
        Set<Long> fileIds = new LinkedHashSet<>();
        if (sinSurFileIds == null || sinSurFileIds.isEmpty()) {
            return fileIds;
        }
        for (DynamicObject base : new HRBaseServiceHelper(SIBASE).load("sinsurfile",
            new QFilter[] {new QFilter("sinsurfile", "in", sinSurFileIds)})) {
            fileIds.add(base.getLong("sinsurfile.id"));
        }
        return fileIds;
    }

    /** A new show parameter of the payment-base list. */
    public static ListShowParameter getSIBaseListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(SIBASE);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** Asks whether to drop the unsaved changes; the plugin gets the answer under "continue_close". */
    public static void showChangeForm(IFormView view, AbstractFormPlugin plugin, String changeDesc) {
        // Yes/No confirm; the plugin's confirm callback receives the answer under CONTINUE_CLOSE.
        view.showConfirm(ResManager.loadKDString("存在未保存的修改，是否放弃修改？", "SIBaseHelper_3", "sit-hcsi-business"), changeDesc,
            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONTINUE_CLOSE, plugin));
    }

    /**
     * Starts a batch base calculation. The files come from the payers (by company) or from the selected files (by
     * file, grouped by the actual or, with matchType "1", the theoretical payer); only payers with a rule in force on
     * the start date are calculated. Creates the record (hcsi_basecalrec) and one detail per file (hcsi_basecaldet),
     * then calculates in the background, counting successes (caltotal) and failures (fail) on the record. Returns
     * errMsg, tipMsg and recordId.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> baseCalPublish(Map<String, Object> varMap) {
        Map<String, Object> ret = new HashMap<>(4);
        Date startDate = (Date) varMap.get("startDate");
        String matchType = (String) varMap.get("matchType");
        List<Long> sinsurtypeIds = (List<Long>) varMap.get("sinsurtypeIds");
        Set<Long> welfarePayerIds = (Set<Long>) varMap.get("welfarePayerIds");
        Map<Long, List<Long>> payerFiles;
        // Any range type other than "bycompany" takes the files selected on the page.
        if ("bycompany".equals(varMap.get("rangeType"))) {
            payerFiles = filesOfPayers(welfarePayerIds, (String) varMap.get("checkRightAppId"));
        } else {
            payerFiles = groupSelectedFiles((DynamicObjectCollection) varMap.get("sinSurFiles"), welfarePayerIds,
                SITStringUtils.equals(matchType, "1"));
        }
        // With no files, only errMsg is returned and no record is created.
        if (payerFiles.isEmpty()) {
            ret.put("errMsg", ResManager.loadKDString("没有可生成基数的社保档案。", "SIBaseHelper_4", "sit-hcsi-business"));
            return ret;
        }
        // Payer id to the id of the calculation rule in force on the start date; payers missing
        // from it have no rule.
        Map<Long, Long> rules = BaseCalHelper.getWelfarepayerRulevRelByBsed(new ArrayList<>(payerFiles.keySet()), startDate);
        List<Long> payersWithoutRule = new ArrayList<>(payerFiles.keySet());
        // Example: payers {A, B, C} with rules for A and C put B in the missing list; retainAll on
        // the key set then removes B from payerFiles itself.
        payersWithoutRule.removeAll(rules.keySet());
        payerFiles.keySet().retainAll(rules.keySet());
        if (payerFiles.isEmpty()) {
            // Every payer lost its files, so the message names the match mode ("1" is theoretical,
            // anything else actual) and nothing is saved.
            ret.put("errMsg", SITStringUtils.equals(matchType, "1")
                ? ResManager.loadKDString("在基数生效日期时点，根据“按理论参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_2", "sit-hcsi-formplugin")
                : ResManager.loadKDString("在基数生效日期时点，根据“按实际参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_0", "sit-hcsi-formplugin"));
            return ret;
        }
        if (!payersWithoutRule.isEmpty()) {
            // A partial loss is only a tip returned next to recordId; the other payers are still
            // calculated.
            ret.put("tipMsg", ResManager.loadKDString("缴纳单位{0}在基数生效日期没有基数计算规则，其档案不生成基数。", "SIBaseHelper_5",
                "sit-hcsi-business", payersWithoutRule.toString()));
        }
        // The record and all details are saved before the thread starts, since writeDetail loads
        // the detail it updates.
        long recordId = createRecord(varMap, payerFiles, rules);
        // Runs on another thread and returns at once; the caller follows progress through
        // recordId.
        ThreadPools.executeOnce("sit-hcsi-basecal", () -> calculate(recordId, payerFiles, sinsurtypeIds, startDate));
        ret.put("recordId", recordId);
        return ret;
    }

    /** Payer id to the ids of its current, saved or audited files that the user may calculate. */
    private static Map<Long, List<Long>> filesOfPayers(Set<Long> welfarePayerIds, String appId) {
        QFilter filter = new QFilter("welfarepayer.id", "in", welfarePayerIds);
        // Restricts the query to current versions; only files in status A or C are taken.
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "in", Arrays.asList("A", "C"));
        List<QFilter> rules = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(appId, SINSURFILE, "donothing_genbasebyrule");
        // A null rule list yields an empty map, so baseCalPublish reports that no files can be
        // calculated.
        if (rules == null) {
            return new LinkedHashMap<>();
        }
        rules.forEach(filter::and);
        String permItem = SITPermissionServiceHelper.getPermissionOfDataEntityOperate(SINSURFILE, "donothing_genbasebyrule");
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(appId, SINSURFILE, permItem);
        // The organization filter is added only when the user lacks permission on all
        // organizations; a null result leaves the filter unchanged.
        if (orgs != null && !orgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", orgs.getHasPermOrgs()));
        }
        Map<Long, List<Long>> payerFiles = new LinkedHashMap<>(16);
        for (DynamicObject file : new HRBaseServiceHelper(SINSURFILE).queryOriginalCollection("id,welfarepayer.id", filter.toArray())) {
            // The linked map keeps payers in the order their first file was read, which is also
            // the calculation order.
            payerFiles.computeIfAbsent(file.getLong("welfarepayer.id"), k -> new ArrayList<>()).add(file.getLong("id"));
        }
        return payerFiles;
    }

    private static Map<Long, List<Long>> groupSelectedFiles(DynamicObjectCollection files, Set<Long> welfarePayerIds, boolean theory) {
        Map<Long, List<Long>> payerFiles = new LinkedHashMap<>(16);
        for (DynamicObject file : files) {
            long payerId = file.getLong(theory ? "fbasedataid.welfarepayertheory.id" : "fbasedataid.welfarepayer.id");
            // Files with no payer in the chosen field, or whose payer was not selected, are
            // skipped.
            if (payerId != 0 && welfarePayerIds.contains(payerId)) {
                // The file id is read from the selected row's fbasedataid_id column.
                payerFiles.computeIfAbsent(payerId, k -> new ArrayList<>()).add(file.getLong("fbasedataid_id"));
            }
        }
        return payerFiles;
    }

    private static long createRecord(Map<String, Object> varMap, Map<Long, List<Long>> payerFiles, Map<Long, Long> rules) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(RECORD_ENTITY);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(DETAIL_ENTITY);
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("org", varMap.get("org"));
        record.set("startdate", varMap.get("startDate"));
        // Total files over all payers, e.g. 3 for payer A and 2 for payer B gives 5.
        record.set("sinsurfiletotal", payerFiles.values().stream().mapToInt(List::size).sum());
        record.set("caltotal", 0);
        record.set("fail", 0);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        // The first save assigns the id; the number "BCR" plus that id needs a second save.
        long recordId = (Long) recordHelper.saveOne(record);
        record.set("number", "BCR" + recordId);
        recordHelper.saveOne(record);
        for (Map.Entry<Long, List<Long>> payer : payerFiles.entrySet()) {
            for (Long fileId : payer.getValue()) {
                DynamicObject detail = detailHelper.generateEmptyDynamicObject();
                detail.set("basecalrec", recordId);
                detail.set("sinsurfile", fileId);
                detail.set("welfarepayer", payer.getKey());
                detail.set("basecalrule", rules.get(payer.getKey()));
                detail.set("startdate", varMap.get("startDate"));
                // Both statuses start at "0"; writeDetail later sets the calculation status to "1"
                // on success or "2" on failure.
                detail.set("writestatus", "0");
                detail.set("calstatus", "0");
                detailHelper.saveOne(detail);
            }
        }
        return recordId;
    }

    /** Calculates file by file through the base-calculation service, filling each detail and counting on the record. */
    @SuppressWarnings("unchecked")
    private static void calculate(long recordId, Map<Long, List<Long>> payerFiles, List<Long> sinsurtypeIds, Date startDate) {
        for (Map.Entry<Long, List<Long>> payer : payerFiles.entrySet()) {
            for (Long fileId : payer.getValue()) {
                Map<String, Object> params = new HashMap<>(8);
                // The service is called with one file at a time, so each file's outcome is
                // recorded separately.
                params.put("fileIds", Collections.singletonList(fileId));
                params.put("welfarepayerId", payer.getKey());
                params.put("sinsurtypeIds", sinsurtypeIds);
                params.put("isSync", true);
                params.put("startDate", startDate);
                String errMsg;
                Map<Long, Map<Long, BigDecimal>> bases = null;
                try {
                    Map<String, Object> result = (Map<String, Object>) SITMServiceUtils.invokeSITService("sitcs",
                        "SocInsuranceCalService", "baseCalService", new Object[]{params});
                    // errMsg is a JSON object keyed by file id as text; when the key is absent
                    // this file gets a null message.
                    errMsg = result.get("errMsg") == null ? null
                        : JSON.parseObject((String) result.get("errMsg")).getString(String.valueOf(fileId));
                    Map<Long, Object> data = (Map<Long, Object>) result.get("data");
                    // The file's bases map welfare type id to attribute id to amount.
                    bases = data == null ? null : (Map<Long, Map<Long, BigDecimal>>) data.get(fileId);
                } catch (RuntimeException e) {
                    // A failed call becomes this file's message, with bases left null, so it
                    // counts as a failure and the loop goes on.
                    errMsg = e.getMessage();
                }
                writeDetail(recordId, fileId, bases, errMsg);
            }
        }
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(RECORD_ENTITY);
        // The record is loaded again because writeDetail has saved new counters on it since it was
        // created.
        DynamicObject record = recordHelper.loadSingle(recordId);
        record.set("endtime", new Date());
        recordHelper.saveOne(record);
    }

    private static void writeDetail(long recordId, long fileId, Map<Long, Map<Long, BigDecimal>> bases, String errMsg) {
        // Success needs both no message and some bases; a null message without bases counts as a
        // failure with an empty errmsg.
        boolean success = errMsg == null && bases != null;
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(DETAIL_ENTITY);
        DynamicObject detail = detailHelper.loadDynamicObjectArray(
            new QFilter[]{new QFilter("basecalrec", "=", recordId), new QFilter("sinsurfile", "=", fileId)})[0];
        if (success) {
            DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
            // One entry row per welfare type, holding its employee and company pay bases.
            for (Map.Entry<Long, Map<Long, BigDecimal>> type : bases.entrySet()) {
                DynamicObject row = rows.addNew();
                row.set("welfaretype", type.getKey());
                row.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), type.getValue().get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()));
                row.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), type.getValue().get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
            }
        }
        detail.set("calstatus", success ? "1" : "2");
        detail.set("errmsg", errMsg);
        detailHelper.saveOne(detail);
        // The counter is loaded, raised and saved as one step under the class lock. Without the
        // lock, two threads counting on the same record could both read the old value and lose an
        // increment.
        synchronized (SIBaseHelper.class) {
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(RECORD_ENTITY);
            DynamicObject record = recordHelper.loadSingle(recordId);
            // Example: a record with caltotal 4 and one more success saves caltotal 5, leaving
            // fail unchanged.
            String counter = success ? "caltotal" : "fail";
            record.set(counter, record.getInt(counter) + 1);
            recordHelper.saveOne(record);
        }
    }
}
