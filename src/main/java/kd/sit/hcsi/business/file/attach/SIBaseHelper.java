/*
 * Helper of social-insurance payment bases: the insurance-type attribute settings of welfare types, and the start of a
 * batch base calculation (a calculation record with one detail per file, calculated in the background).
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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

public final class SIBaseHelper {
    private static final String FILE_ENTITY = "hcsi_sinsurfile";
    private static final String RECORD_ENTITY = "hcsi_basecalrec";
    private static final String DETAIL_ENTITY = "hcsi_basecaldet";

    private SIBaseHelper() {
    }

    /**
     * Welfare type id to (attribute id to enabled) for the requested attributes, read from the entry rows
     * {insurtypeattr, enable} of each welfare type (sitbs_welfaretype). A type without settings is absent; a type with
     * settings has every requested attribute, false when not set.
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Collection<Long> welfareTypeIds, List<Long> attrIds) {
        Map<Long, Map<Long, Boolean>> settings = new HashMap<>(16);
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            return settings;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        for (DynamicObject welfareType : helper.loadDynamicObjectArray(new QFilter("id", "in", welfareTypeIds).toArray())) {
            DynamicObjectCollection rows = welfareType.getDynamicObjectCollection("entryentity");
            if (rows.isEmpty()) {
                continue;
            }
            Map<Long, Boolean> flags = new HashMap<>(attrIds.size());
            for (Long attrId : attrIds) {
                flags.put(attrId, Boolean.FALSE);
            }
            for (DynamicObject row : rows) {
                long attrId = row.getLong("insurtypeattr");
                if (flags.containsKey(attrId)) {
                    flags.put(attrId, row.getBoolean("enable"));
                }
            }
            settings.put(welfareType.getLong("id"), flags);
        }
        return settings;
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
        if ("bycompany".equals(varMap.get("rangeType"))) {
            payerFiles = filesOfPayers(welfarePayerIds, (String) varMap.get("checkRightAppId"));
        } else {
            payerFiles = groupSelectedFiles((DynamicObjectCollection) varMap.get("sinSurFiles"), welfarePayerIds,
                SITStringUtils.equals(matchType, "1"));
        }
        if (payerFiles.isEmpty()) {
            ret.put("errMsg", ResManager.loadKDString("没有可生成基数的社保档案。", "SIBaseHelper_0", "sit-hcsi-business"));
            return ret;
        }
        Map<Long, Long> rules = BaseCalHelper.getWelfarepayerRulevRelByBsed(new ArrayList<>(payerFiles.keySet()), startDate);
        List<Long> payersWithoutRule = new ArrayList<>(payerFiles.keySet());
        payersWithoutRule.removeAll(rules.keySet());
        payerFiles.keySet().retainAll(rules.keySet());
        if (payerFiles.isEmpty()) {
            ret.put("errMsg", SITStringUtils.equals(matchType, "1")
                ? ResManager.loadKDString("在基数生效日期时点，根据“按理论参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_2", "sit-hcsi-formplugin")
                : ResManager.loadKDString("在基数生效日期时点，根据“按实际参保单位匹配”无法找到基数计算规则。", "GenBasePreSinglePagePlugin_0", "sit-hcsi-formplugin"));
            return ret;
        }
        if (!payersWithoutRule.isEmpty()) {
            ret.put("tipMsg", ResManager.loadKDString("缴纳单位{0}在基数生效日期没有基数计算规则，其档案不生成基数。", "SIBaseHelper_1",
                "sit-hcsi-business", payersWithoutRule.toString()));
        }
        long recordId = createRecord(varMap, payerFiles, rules);
        ThreadPools.executeOnce("sit-hcsi-basecal", () -> calculate(recordId, payerFiles, sinsurtypeIds, startDate));
        ret.put("recordId", recordId);
        return ret;
    }

    /** Payer id to the ids of its current, saved or audited files that the user may calculate. */
    private static Map<Long, List<Long>> filesOfPayers(Set<Long> welfarePayerIds, String appId) {
        QFilter filter = new QFilter("welfarepayer.id", "in", welfarePayerIds);
        BaseDataHisHelper.addHisCurrFilter(filter);
        filter.and("status", "in", Arrays.asList("A", "C"));
        List<QFilter> rules = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(appId, FILE_ENTITY, "donothing_genbasebyrule");
        if (rules == null) {
            return new LinkedHashMap<>();
        }
        rules.forEach(filter::and);
        String permItem = SITPermissionServiceHelper.getPermissionOfDataEntityOperate(FILE_ENTITY, "donothing_genbasebyrule");
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(appId, FILE_ENTITY, permItem);
        if (orgs != null && !orgs.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", orgs.getHasPermOrgs()));
        }
        Map<Long, List<Long>> payerFiles = new LinkedHashMap<>(16);
        for (DynamicObject file : new HRBaseServiceHelper(FILE_ENTITY).queryOriginalCollection("id,welfarepayer.id", filter.toArray())) {
            payerFiles.computeIfAbsent(file.getLong("welfarepayer.id"), k -> new ArrayList<>()).add(file.getLong("id"));
        }
        return payerFiles;
    }

    private static Map<Long, List<Long>> groupSelectedFiles(DynamicObjectCollection files, Set<Long> welfarePayerIds, boolean theory) {
        Map<Long, List<Long>> payerFiles = new LinkedHashMap<>(16);
        for (DynamicObject file : files) {
            long payerId = file.getLong(theory ? "fbasedataid.welfarepayertheory.id" : "fbasedataid.welfarepayer.id");
            if (payerId != 0 && welfarePayerIds.contains(payerId)) {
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
        record.set("sinsurfiletotal", payerFiles.values().stream().mapToInt(List::size).sum());
        record.set("caltotal", 0);
        record.set("fail", 0);
        record.set("starttime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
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
                    errMsg = result.get("errMsg") == null ? null
                        : JSON.parseObject((String) result.get("errMsg")).getString(String.valueOf(fileId));
                    bases = (Map<Long, Map<Long, BigDecimal>>) ((Map<Long, Object>) result.get("data")).get(fileId);
                } catch (RuntimeException e) {
                    errMsg = e.getMessage();
                }
                writeDetail(recordId, fileId, bases, errMsg);
            }
        }
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(RECORD_ENTITY);
        DynamicObject record = recordHelper.loadSingle(recordId);
        record.set("endtime", new Date());
        recordHelper.saveOne(record);
    }

    private static void writeDetail(long recordId, long fileId, Map<Long, Map<Long, BigDecimal>> bases, String errMsg) {
        boolean success = errMsg == null && bases != null;
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(DETAIL_ENTITY);
        DynamicObject detail = detailHelper.loadDynamicObjectArray(
            new QFilter[]{new QFilter("basecalrec", "=", recordId), new QFilter("sinsurfile", "=", fileId)})[0];
        if (success) {
            DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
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
        synchronized (SIBaseHelper.class) {
            HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(RECORD_ENTITY);
            DynamicObject record = recordHelper.loadSingle(recordId);
            String counter = success ? "caltotal" : "fail";
            record.set(counter, record.getInt(counter) + 1);
            recordHelper.saveOne(record);
        }
    }
}
