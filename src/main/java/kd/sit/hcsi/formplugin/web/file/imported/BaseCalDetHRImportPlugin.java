/*
 * Checks and adjusts imported base calculation detail data. A custom validator gathers every entry
 * id in the import, loads each entry's stored insurance type in one query, then logs row errors
 * for missing entry ids, repeated insurance types within a bill, and types that differ from the
 * stored one. Before the save operation runs, beforeCallOperation loads the payment base attribute
 * settings of enabled welfare types with status C. It clears the employee and company payment base
 * on each entry whose type lacks that attribute or has no settings.
 */
package kd.sit.hcsi.formplugin.web.file.imported;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.hcsi.common.util.SIBaseImportUtil;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class BaseCalDetHRImportPlugin implements HRImportPlugin, BaseCalDetConstants {

    private static final Log LOG = LogFactory.getLog(SinsurFileHRImportPlugin.class);

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The handler's role is AFTER, and validate passes the whole batch straight to
        // validateEntries.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> billDatas, ImportLog importLog) {
                BaseCalDetHRImportPlugin.validateEntries(billDatas, importLog);
            }
        });

    }

    /**
     * Works in two passes: first all entry ids across bills are collected so stored types come
     * back from one query, then each bill's entries are checked. It only writes errors to the
     * import log and changes no data.
     */
    private static void validateEntries(List<ImportBillData> billDatas, ImportLog importLog) {
        //收集导入数据中的分录内码
        List<Long> entryentityIds = new ArrayList<>(10);
        // Bills without data, without a hcsi_basecaldet object or without an entry array add
        // nothing here. Null entry ids are skipped here and reported in the second pass.
        billDatas.stream().forEach(item -> {
            JSONObject data = item.getData();
            if (data == null) {
                return;
            }
            JSONObject detData = data.getJSONObject("hcsi_basecaldet");
            if (detData == null) {
                return;
            }
            JSONArray entryentity = detData.getJSONArray("entryentity");
            if (entryentity != null) {
                entryentity.forEach(entry -> {
                    Long entryId = ((JSONObject) entry).getLong("entryentity_id");
                    if (entryId != null) {
                        entryentityIds.add(entryId);
                    }
                });
            }

        });
        // 查询分录内码对应的险种
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_basecaldet");
        DynamicObject[] detEntryWelfareTypeObjs = helper.queryOriginalArray("entryentity.id,entryentity.welfaretype.id",
                new QFilter("entryentity.id", "in", entryentityIds).toArray());

        // The merge function keeps the later value when an entry id repeats, so toMap does not
        // throw; rows (5, 10) and (5, 11) give 5 → 11.
        Map<Long, Long> detEntryWelfareTypeIdByIdMap = Arrays.stream(detEntryWelfareTypeObjs)
                .collect(Collectors.toMap(entry -> entry.getLong("entryentity.id"),
                        value -> value.getLong("entryentity.welfaretype.id"),
                        (oldVal, newVal) -> newVal));

        for (int i = 0; i < billDatas.size(); i++) {
            ImportBillData billData = billDatas.get(i);
            if (billData == null) {
                continue;
            }
            JSONObject data = billData.getData();
            JSONObject detData = data.getJSONObject("hcsi_basecaldet");
            // The duplicate set is created per bill, so the same insurance type may appear in
            // different bills.
            Set<Long> repeatWelfareTypeIdSet = new HashSet<>(16);
            if (detData == null) {
                continue;
            }
            //分录判重校验 员工档案下分录的险种不能有重复
            JSONArray entryentity = detData.getJSONArray("entryentity");
            // A bill with no entry array gets one error, reported at its start row.
            if (entryentity == null) {
                WriteRowLogParam param = new WriteRowLogParam(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                        0, ResManager.loadKDString("分录内码不能为空，请先按导入模板导出后再导入数据。", "BaseCalDetHRImport_2", "sit-hcsi-formplugin"));
                importLog.writeRowLog(param);
            } else {
                for (int j = 0; j < entryentity.size(); j++) {
                    JSONObject entryObj = entryentity.getJSONObject(j);
                    Object welfareTypeIdObj = SIBaseImportUtil.getJsonValue(entryObj, "welfaretype.id");
                    // A missing type becomes 0, which is exempt from the duplicate check but is
                    // still compared with the stored type below.
                    Long welfaretypeId = welfareTypeIdObj == null ? Long.valueOf(0L) : (Long) BaseDataConverter.convert(welfareTypeIdObj, Long.class);
                    Long entryId = entryObj.getLong("entryentity_id");
                    //判重
                    if (!repeatWelfareTypeIdSet.add(welfaretypeId) && welfaretypeId != 0L) {
                        WriteRowLogParam param = new WriteRowLogParam(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex() + j, 0,
                                ResManager.loadKDString("档案下的险种不能重复,请检查后重试。", "BaseCalDetHRImport_3", "sit-hcsi-formplugin"));
                        importLog.writeRowLog(param);
                    }
                    if (entryId == null) {
                        WriteRowLogParam param = new WriteRowLogParam(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex() + j,
                                0, ResManager.loadKDString("分录内码不能为空，请先按导入模板导出后再导入数据。", "BaseCalDetHRImport_2",
                                "sit-hcsi-formplugin"));
                        importLog.writeRowLog(param);
                        // With no entry id there is no stored type to look up, so the match check
                        // is skipped.
                        continue;
                    }
                    // 分录内码对应的险种须与导入的险种一致
                    Long oldWelfaretypeId = detEntryWelfareTypeIdByIdMap.get(entryId);
                    if (!welfaretypeId.equals(oldWelfaretypeId)) {
                        WriteRowLogParam param = new WriteRowLogParam(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex() + j,
                                0, ResManager.loadKDString("当前险种无法匹配对应分录行。", "BaseCalDetHRImport_1",
                                "sit-hcsi-formplugin"));
                        importLog.writeRowLog(param);
                    }
                }
            }
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        LOG.info("beforeCallOperation start");
        Object[] dynamicObjects = args.getDynamicObjects();
        List<Long> welfareTypeList = getWelfareTypeList();
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = new HashMap<>(16);
        // With no qualifying welfare types the map stays empty, and every entry falls to the
        // branch that clears both payment bases.
        if (!welfareTypeList.isEmpty()) {
            welfareTypeInsuranceTypeAttrMap = SIBaseHelper.queryInsuranceTypeAttrSetting(welfareTypeList,
                    Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
        }
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (Object dynamicObjectObj : dynamicObjects) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjectObj;
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                // Each attribute flag decides whether that base is kept. A type whose employee
                // flag is true and company flag is false keeps paybaseofemployee and has
                // paybaseofcompany cleared.
                for (DynamicObject entry : entrys) {
                    long welfareTypeId = entry.getLong("welfaretype.id");
                    Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                    if (insuranceTypeAttrMap != null) {
                        if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                            entry.set("paybaseofemployee", null);
                        }
                        if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                            entry.set("paybaseofcompany", null);
                        }
                    } else {
                        entry.set("paybaseofemployee", null);
                        entry.set("paybaseofcompany", null);
                    }
                }

            }
        }
        LOG.info("beforeCallOperation end");
    }

    /**
     * Returns the ids of welfare types whose enable is "1" and status is "C", or an empty list
     * when none match.
     */
    private static List<Long> getWelfareTypeList() {
        HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObject[] welfwareTypeDyObjArr = welfareTypeServiceHelper.queryOriginalArray("id", new QFilter[]{
                new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        return Arrays.stream(welfwareTypeDyObjArr).map(item -> item.getLong("id")).collect(Collectors.toList());
    }
}
