/*
 * Imports social insurance base records (hcsi_sibase) so that each sheet row can turn into one
 * record per welfare type. afterInitContext tells the importer to resolve the sinsurfile field by
 * id. beforeValidate then looks up a current sinsurfile for each row by employee and welfare payer
 * and writes its id into the row. The AFTER-stage custom validator checks welfare type codes, the
 * yes/no insured cells and duplicate employee–payer pairs, then keeps the ImportLog in
 * currImportLog. beforeCallOperation depends on that log: it expands each row into per-type
 * objects, runs a validate-only save and then a real save, logs rows that fail, and swaps the
 * submit operation for donothing_import.
 */
package kd.sit.hcsi.formplugin.web.file.imported;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.common.util.SIBaseImportUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 参保档案导入插件
 * <p>
 * 回显的数据只显示每条导入数据生成的第一个社保档案
 */
public class SiBaseHrImportPlugin implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(SiBaseHrImportPlugin.class);

    /**
     * 校验时保存的导入日志，供 beforeCallOperation 写入保存失败的行日志
     */
    private ImportLog currImportLog = null;

    /**
     * 默认追加描述的分隔符
     */
    private static final String DEFAULT_APPEND_SPLIT = System.lineSeparator();

    /**
     * Turns on sequential in-store and registers that hcsi_sibase.sinsurfile is matched by its id
     * attribute, so the {"id": …, "$imptattr": "id"} object that beforeValidate builds is resolved
     * by primary key.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        HRImportPlugin.super.afterInitContext(args);
        // 启用顺序入库
        args.setEnableSequenceInstore(true);

        // 特殊字段处理
        Map<String, Map<String, String>> extF7Imptattrs = Maps.newHashMapWithExpectedSize(6);

        //社保档案
        Map<String, String> sibaseImptattrs = extF7Imptattrs.computeIfAbsent("hcsi_sibase", (val) -> Maps.newHashMapWithExpectedSize(3));
        // The "id" here must match the "$imptattr" value that beforeValidate writes into each
        // row's sinsurfile JSON; otherwise that attached reference would be read by a different
        // attribute.
        sibaseImptattrs.put("sinsurfile", "id");

        args.setExtF7Imptattrs(extF7Imptattrs);
    }



    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // Registers the row checks as the CUSTOM_VALIDATOR with the AFTER role, so they run in the
        // importer's after-validation slot rather than replacing its built-in checks.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {

            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> billDatas, ImportLog importLog) {
                billDataValidateImportList(billDatas, importLog);
                // The log is kept only after the checks return, so if billDataValidateImportList
                // throws, currImportLog stays null and the writeRowLog calls in
                // beforeCallOperation would fail on it.
                currImportLog = importLog;
            }
        });
    }

    /**
     * Makes two passes over the rows around a single query. Pass one collects the distinct
     * employee and welfare payer values by the attribute the sheet used. One query then loads
     * current-version sinsurfile records with status A or C that match both sets and groups them
     * by an "employee_payer" key. Pass two builds the same key for each row and attaches the first
     * matching record's id.
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);

        List<ImportBillData> billDatas = args.getBillDatas();
        if (billDatas == null || billDatas.isEmpty()) {
            return;
        }

        // 工号集合
        Set<String> employeeNumSet = new HashSet<>(16);
        // 参保单位编码集合
        Set<String> welfarepayerNumSet = new HashSet<>(16);
        Set<String> employeeNameSet = new HashSet<>(16);
        Set<String> welfarepayerNameSet = new HashSet<>(16);
        // Whichever non-empty $imptattr appears first in the batch decides the filter and the key
        // format for every row; a later row imported by another attribute still adds to its own
        // set, but that set is not queried.
        String welfarepayerImptattr = null;
        String employeeImptattr = null;
        HRBaseServiceHelper sinsurFileServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            // A row with no data, or (below) no hcsi_sibase object, is skipped.
            if (data == null) {
                continue;
            }

            JSONObject sibaseJson = data.getJSONObject("hcsi_sibase");
            if (sibaseJson == null) {
                continue;
            }

            JSONObject employeeJson = sibaseJson.getJSONObject("employee");
            JSONObject welfarepayerJson = sibaseJson.getJSONObject("welfarepayer");
            if (employeeJson != null) {
                String imptattr = employeeJson.getString("$imptattr");
                if (employeeImptattr == null && StringUtils.isNotEmpty(imptattr)) {
                    employeeImptattr = imptattr;
                }
                // Employee numbers sit in the row JSON under "empnumber", not "number", so
                // getEmployeeAttrKey translates the attribute before reading; names are read under
                // "name" unchanged.
                if ("number".equals(imptattr)) {
                    putValueToSet(employeeNumSet, employeeJson, getEmployeeAttrKey(imptattr));
                } else if ("name".equals(imptattr)) {
                    putValueToSet(employeeNameSet, employeeJson, getEmployeeAttrKey(imptattr));
                }
            }
            if (welfarepayerJson != null) {
                String imptattr = welfarepayerJson.getString("$imptattr");
                if (welfarepayerImptattr == null && StringUtils.isNotEmpty(imptattr)) {
                    welfarepayerImptattr = imptattr;
                }
                if ("number".equals(imptattr)) {
                    // For welfare payers the JSON key equals the import attribute, so "number" or
                    // "name" is read directly.
                    putValueToSet(welfarepayerNumSet, welfarepayerJson, imptattr);
                } else if ("name".equals(imptattr)) {
                    putValueToSet(welfarepayerNameSet, welfarepayerJson, imptattr);
                }
            }
        }
        // 组装查询条件
        QFilter employeeFilter = null;
        // A filter is only built when the batch-wide attribute is number or name and its set got
        // at least one non-empty value; any other attribute leaves the filter null.
        if(employeeImptattr != null) {
            if ("number".equals(employeeImptattr) && !employeeNumSet.isEmpty()) {
                employeeFilter = new QFilter("employee.empnumber", "in", employeeNumSet);
            } else if ("name".equals(employeeImptattr) && !employeeNameSet.isEmpty()) {
                employeeFilter = new QFilter("employee.name", "in", employeeNameSet);
            }
        }

        QFilter welfarepayerFilter = null;
        if (welfarepayerImptattr != null) {
            if ("number".equals(welfarepayerImptattr) && !welfarepayerNumSet.isEmpty()) {
                welfarepayerFilter = new QFilter("welfarepayer.number", "in", welfarepayerNumSet);
            } else if ("name".equals(welfarepayerImptattr) && !welfarepayerNameSet.isEmpty()) {
                welfarepayerFilter = new QFilter("welfarepayer.name", "in", welfarepayerNameSet);
            }
        }

        Map<String, List<DynamicObject>> sinsurfileDyObjMap = new HashMap<>(16);
        // Both sides must have a filter, otherwise the map stays empty and pass two attaches
        // nothing to any row.
        if(employeeFilter != null && welfarepayerFilter != null) {
            // The IN filters combine all employees with all payers, so records whose pair appears
            // in no row can come back; they are harmless because lookup below is by the exact pair
            // key.
            DynamicObject[] sinsurfileDyObjArr = sinsurFileServiceHelper
                    .loadDynamicObjectArray("hcsi_sinsurfile",
                            new QFilter("iscurrentversion", "=", "1")
                                    .and("status", "in", new String[]{"A", "C"})
                                    .and(employeeFilter)
                                    .and(welfarepayerFilter).toArray());
            for(DynamicObject sinsurfileDyObj : sinsurfileDyObjArr) {
                StringBuilder findEmployeeUniqueKey = new StringBuilder();
                StringBuilder findWelfarepayerUniqueKey = new StringBuilder();
                if("number".equals(employeeImptattr)) {
                    findEmployeeUniqueKey.append(sinsurfileDyObj.getString("employee.empnumber"));
                } else if ("name".equals(employeeImptattr)) {
                    findEmployeeUniqueKey.append(sinsurfileDyObj.getString("employee.name"));
                }
                if("number".equals(welfarepayerImptattr)) {
                    findWelfarepayerUniqueKey.append(sinsurfileDyObj.getString("welfarepayer.number"));
                } else if ("name".equals(welfarepayerImptattr)) {
                    findWelfarepayerUniqueKey.append(sinsurfileDyObj.getString("welfarepayer.name"));
                }
                // Example: in number mode, employee number E001 and payer number P01 give key
                // "E001_P01"; pass two must build the key with the same attribute and separator or
                // the lookup misses.
                String uniqueKey = findEmployeeUniqueKey + "_" + findWelfarepayerUniqueKey;
                // Several sinsurfile records can share a key; they are kept in query order and
                // only index 0 is used later.
                List<DynamicObject> sinsurfileListByUniKey = sinsurfileDyObjMap.computeIfAbsent(uniqueKey, (key) -> new ArrayList<>());
                sinsurfileListByUniKey.add(sinsurfileDyObj);
            }
        }
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            if (data == null) {
                continue;
            }

            // This pass reads the row under getMainEntityId() while pass one used the literal
            // "hcsi_sibase"; the two agree only when the main entity is hcsi_sibase.
            JSONObject sibaseJson = data.getJSONObject(billData.getMainEntityId());
            if (sibaseJson == null) {
                continue;
            }
            JSONObject employeeJson = sibaseJson.getJSONObject("employee");
            JSONObject welfarepayerJson = sibaseJson.getJSONObject("welfarepayer");
            StringBuilder findEmployeeUniqueKey = new StringBuilder();
            StringBuilder findWelfarepayerUniqueKey = new StringBuilder();
            // The row's values are read using the batch-wide attribute, not the row's own
            // $imptattr, so the key matches the format used when indexing the query results.
            if(employeeJson != null) {
                if("number".equals(employeeImptattr)) {
                    findEmployeeUniqueKey.append(employeeJson.getString("empnumber"));
                } else if ("name".equals(employeeImptattr)) {
                    findEmployeeUniqueKey.append(employeeJson.getString("name"));
                }
            }
            if(welfarepayerJson != null) {
                if("number".equals(welfarepayerImptattr)) {
                    findWelfarepayerUniqueKey.append(welfarepayerJson.getString("number"));
                } else if ("name".equals(welfarepayerImptattr)) {
                    findWelfarepayerUniqueKey.append(welfarepayerJson.getString("name"));
                }
            }
            // Both halves must be non-empty; a row missing the employee or the payer value simply
            // gets no sinsurfile.
            if (findEmployeeUniqueKey.length() > 0 && findWelfarepayerUniqueKey.length() > 0) {
                List<DynamicObject> sinsurfiles = sinsurfileDyObjMap.get(findEmployeeUniqueKey + "_" + findWelfarepayerUniqueKey);
                if (sinsurfiles != null && !sinsurfiles.isEmpty()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", sinsurfiles.get(0).getLong("id"));
                    // Setting $imptattr to "id" together with the id makes the importer resolve
                    // the reference by primary key, as registered in afterInitContext.
                    obj.put("$imptattr", "id");
                    sibaseJson.put("sinsurfile", obj);
                }

            }
        }
    }

    /**
     * Returns "empnumber" for "number" and passes every other attribute through, e.g. "name" stays
     * "name".
     */
    private static String getEmployeeAttrKey(String imptattr) {
        if("number".equals(imptattr)) {
            return "empnumber";
        }
        return imptattr;
    }

    /**
     * Reads the value under key and adds it only when non-empty; null or blank cells are skipped
     * and repeated values collapse in the set.
     */
    private static void putValueToSet(Set<String> valueSet, JSONObject json, String key) {
        String jsonVal = json.getString(key);
        if(StringUtils.isNotEmpty(jsonVal)) {
            valueSet.add(jsonVal);
        }
    }

    /**
     * 按导入数据主键分组，为每个填写了是否参保的险种生成社保档案对象
     *
     * @param oriDynamicObjects 原始社保档案对象
     * @param billDatas   导入数据
     * @return 导入数据主键与其社保档案对象列表
     */
    private Map<Long, List<DynamicObject>> getWelfaretypeDynamicObjectsMap(DynamicObject[] oriDynamicObjects,
                                                                           List<ImportBillData> billDatas) {
        // 可用险种编码集合
        List<String> welfwareTypeList = getWelfareTypeList();
        // One helper creates the empty hcsi_sibase objects; the other loads the welfare type
        // records that are attached to them.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
        HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
		// Insertion order follows billDatas, so ids are handed out in row order below; a repeated
		// pkId would overwrite the earlier list while siBaseCount still counted its objects.
		Map<Long,
				List<DynamicObject>> welfwareDynamicObjectMap = new LinkedHashMap<>(16);
		// 按员工id和参保单位id索引原始对象
        Map<String, DynamicObject> oriDyObjByEmpAndWelMap = Arrays.stream(oriDynamicObjects)
                .collect(Collectors.toMap(item -> item.getString("employee.id") + "_"
                        + item.getString("welfarepayer.id"), value -> value, (v1, v2) -> v1));

        // 查询险种
        DynamicObject[] welfwareTypeDyObjArr = welfareTypeServiceHelper.load("id,number,name",
                new QFilter[]{new QFilter("number", "in", welfwareTypeList)});

        // Indexes the loaded welfare types by number so each group's code can be turned into its
        // welfaretype reference; if two share a number, the later one wins.
        Map<String, DynamicObject> welfwareTypeDyObjMap = Arrays.stream(welfwareTypeDyObjArr)
                .collect(Collectors.toMap(item -> item.getString("number"), value -> value, (oldVal, newVal) -> newVal));
        // Counts every object created across all rows so exactly that many ids are drawn in one
        // DB.genLongIds call.
        int siBaseCount = 0;
        for (int i = 0; i < billDatas.size(); i++) {
            ImportBillData billData = billDatas.get(i);
            List<DynamicObject> siBaseDynamicObjects = new ArrayList<>(10);
			// The cast requires the importer's pkId to be a Long; the same cast is used when
			// keying results in beforeCallOperation.
			Long billDataPkId = (Long) billData.getPkId();
            JSONObject entityData = billData.getData();

            // The row is assumed to have data under "hcsi_sibase"; a missing object would throw
            // here.
            JSONObject siBaseObjJson = entityData.getJSONObject("hcsi_sibase");
            Set<String> importKeySet = siBaseObjJson.keySet();
            //按险种分组的字段集合
            Map<String, List<String>> welfwareKeyGroup = importKeySet.stream()
                    .filter(item -> welfwareTypeList.contains(extractExcelWelfareTypeCode(item)))
                    // A field is grouped under the welfare type code of its name, e.g.
                    // "wtSI01__insured" falls under "SI01".
                    .collect(Collectors.groupingBy(SiBaseHrImportPlugin::extractExcelWelfareTypeCode));
            // The key has the same "employeeId_payerId" form as oriDyObjByEmpAndWelMap, e.g.
            // 1001_2002, so the row finds the object the importer built for the same pair.
            Long employeeId = (Long) SIBaseImportUtil.getJsonValue(siBaseObjJson, "employee.id");
            Long welfarepayerId = (Long) SIBaseImportUtil.getJsonValue(siBaseObjJson, "welfarepayer.id");
            //员工id和参保单位id组成的键
            String empwelIdKey = employeeId + "_" + welfarepayerId;

            for (Map.Entry<String, List<String>> entry : welfwareKeyGroup.entrySet()) {
                String welfareTypeCode = entry.getKey();
                List<String> welfwareKeys = entry.getValue();
                String insuredKey = null;
                DynamicObject oriDyObj = oriDyObjByEmpAndWelMap.get(empwelIdKey);
                // The first field in the group whose name ends with "insured" is taken as that
                // type's yes/no flag.
                for(int j = 0; j < welfwareKeys.size(); j++) {
                    String welKey = welfwareKeys.get(j);
                    if(welKey.endsWith("insured")) {
                        insuredKey = welKey;
                        break;
                    }
                }
                String insured = siBaseObjJson.getString(insuredKey);
                // Only a yes or no creates a record for the type; any other value means this
                // welfare type produces nothing for the row.
                if(getYesString().equals(insured) || getNoString().equals(insured)) {
                    DynamicObject newSiBaseObj = hrBaseServiceHelper.generateEmptyDynamicObject();
                    // 以社保档案为基础移植其基础数据
                    HRDynamicObjectUtils.copy(oriDyObj, newSiBaseObj);
                    // Every field in the group except the insured flag is mapped to its property
                    // through getWelfwareKeyByExcelWelKey; the insured property itself keeps the
                    // copied value unless the flag is no.
                    for (int j = 0; j < welfwareKeys.size(); j++) {
                        String dynamicKey = welfwareKeys.get(j);
                        Object dynamicValue = siBaseObjJson.get(dynamicKey);
                        Object billValue = null;

                        String welfwareKeyByExcelWelKey = SIBaseImportUtil
                                .getWelfwareKeyByExcelWelKey(dynamicKey, welfareTypeCode);
                        if(!welfwareKeyByExcelWelKey.equals("insured")
                                && (getYesString().equals(insured) || getNoString().equals(insured))) {
                            // An empty cell falls back to the value already on the new object
                            // under the text after "__". Example: blank
                            // "wtSI01__paybaseofemployee" reads
                            // newSiBaseObj.get("paybaseofemployee") from the copy and writes it to
                            // the mapped key. A name without "__" sets null.
                            if (dynamicValue == null) {
                                String partAfterUnderStr = getPartAfterUnderStr(dynamicKey);
                                if (StringUtils.isNotEmpty(partAfterUnderStr)) {
                                    billValue = newSiBaseObj.get(partAfterUnderStr);
                                }
                                newSiBaseObj.set(welfwareKeyByExcelWelKey, billValue);
                            } else {
                                newSiBaseObj.set(welfwareKeyByExcelWelKey, dynamicValue);
                            }
                        }
                    }
                    // A no overrides the sheet: insured becomes false and both pay bases are
                    // cleared, whatever the row held.
                    if(getNoString().equals(insured)) {
                        newSiBaseObj.set("insured", false);
                        newSiBaseObj.set("paybaseofemployee", null);
                        newSiBaseObj.set("paybaseofcompany", null);
                    }
                    DynamicObject welfwareDyObj = welfwareTypeDyObjMap.get(welfareTypeCode);
                    // If the code was not among the loaded welfare types, welfaretype is set to
                    // null.
                    newSiBaseObj.set("welfaretype", welfwareDyObj);
                    siBaseDynamicObjects.add(newSiBaseObj);
                    siBaseCount++;
                }
            }
            welfwareDynamicObjectMap.put(billDataPkId, siBaseDynamicObjects);
        }

        // 生成id
        long[] sIBaseIds = DB.genLongIds("hcsi_sibase", siBaseCount);
        int idIndex = 0;
        for(Map.Entry<Long, List<DynamicObject>> rowEntry : welfwareDynamicObjectMap.entrySet()) {

            List<DynamicObject> welfwareDynamicObjects = rowEntry.getValue();
            for(DynamicObject dynamicObject : welfwareDynamicObjects) {
                // Ids must be set before either save, because errors are matched back to rows by
                // these ids in concatSbErrMsg.
                dynamicObject.set("id", sIBaseIds[idIndex]);
                idIndex++;
            }
        }
        return welfwareDynamicObjectMap;
    }

    /**
     * Saves the expanded records itself and leaves the importer nothing to submit. A validate-only
     * save first drops every row that has any failing record. A real save of the rest then removes
     * any row that fails again. Only the first record of each remaining row is echoed back as the
     * row's result.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);

        LOG.info("beforeCallOperation start");

        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        // 取得保存参保档案时的操作
        OperateOption operateOption = operateOptions.get("hcsi_sibase");
        // 获得当前待导入的数据包，用于对单据重新包装
        List<ImportBillData> importBillDatas = args.getImportBillDatas();
        // 组装当前需要转入实体的数据
        DynamicObject[] oriDynamicObjects = (DynamicObject[]) args.getDynamicObjects();
        // 社保档案集合
        Map<Long, List<DynamicObject>> siBaseDynamicObjectsMap = getWelfaretypeDynamicObjectsMap(oriDynamicObjects, importBillDatas);
        // 导入数据分组包
        Map<Long, ImportBillData> importBillDataMap = importBillDatas.stream()
                .collect(Collectors.toMap(item -> (Long) item.getPkId(), item -> item, (v1, v2) -> v1));

        // 成功的动态对象
        List<DynamicObject> successSiBaseDynamicObjects = new ArrayList<>(10);
        // 成功的主键集合
        List<Long> successPkIdList = new ArrayList<>(10);
        // The map is empty only when there are no import rows; rows that yielded no records still
        // have an empty list here.
        if (!siBaseDynamicObjectsMap.isEmpty()) {
            List<DynamicObject> siBaseDynamicObjects = new ArrayList<>(10);
			Map<Long, ImportBillData> siBaseIdRelImportBillMap = new HashMap<>(16);
            siBaseDynamicObjectsMap.entrySet().forEach(item -> {
                Long billDataPkId = item.getKey();
                List<DynamicObject> siBaseDyObjs = item.getValue();
                siBaseDyObjs.forEach(siBaseDyObj -> {
                    siBaseDynamicObjects.add(siBaseDyObj);
                    siBaseIdRelImportBillMap.put(siBaseDyObj.getLong("id"), importBillDataMap.get(billDataPkId));
                });
            });
            // Starts from every generated record; rows rejected by the dry run have their records
            // removed below.
            successSiBaseDynamicObjects.addAll(siBaseDynamicObjects);


            // 先仅校验保存，剔除校验不通过的导入数据
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // The option is copied so the dry-run flags do not carry into the real save, which
            // makes its own copy.
            OperateOption siBaseOperateOption = operateOption.copy();
            // onlyvalidate marks this save call as a check only; both skip flags are false, so
            // data permission checks stay in force.
            siBaseOperateOption.setVariableValue("onlyvalidate", Boolean.TRUE.toString());
            siBaseOperateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            siBaseOperateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
            siBaseOperateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());

            OperationResult operationResult = opImpl.localInvokeOperation(
                    "save", siBaseDynamicObjects.toArray(new DynamicObject[0]), siBaseOperateOption);

            if (!operationResult.isSuccess()) {
                List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
                Map<Long, String> errMapById = new HashMap<>(16);
                if (errorInfoList != null && !errorInfoList.isEmpty()) {
                    // Messages are grouped by record id converted to Long; two messages for the
                    // same id are joined with the line separator, e.g. "m1" and "m2" become
                    // "m1\nm2".
                    errMapById = errorInfoList.stream()
                            .collect(Collectors.toMap(item -> (Long) BaseDataConverter.convert(item.getPkValue(), Long.class),
                                    IOperateInfo::getMessage,
                                    (oldMsg, newMsg) -> oldMsg + DEFAULT_APPEND_SPLIT + newMsg));
                }
                // A row is all or nothing: if any of its records has an error, the whole row is
                // logged and all its records leave the save list. Example: a row with three
                // welfare types where one fails saves none of them.
                for (Map.Entry<Long, List<DynamicObject>> entry : siBaseDynamicObjectsMap.entrySet()) {
                    List<DynamicObject> siBaseList = entry.getValue();
                    Long billDataPkId = entry.getKey();
                    StringBuilder sbErr = new StringBuilder();
                    concatSbErrMsg(sbErr, errMapById, siBaseList);
                    ImportBillData importBillData = importBillDataMap.get(billDataPkId);
                    if (sbErr.length() > 0) {
                        // Row logs go to the log kept by the custom validator, so that validator
                        // must have run and returned before this point.
                        currImportLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(), sbErr.toString());
                        successSiBaseDynamicObjects.removeAll(siBaseList);
                    } else {
                        successPkIdList.add(billDataPkId);
                    }
                }
            } else  {
                // When the dry run succeeds, every row counts as successful, including rows that
                // produced no records; the echo filter below excludes those.
                successPkIdList.addAll(siBaseDynamicObjectsMap.keySet());
            }
        }
		// This copy still holds rows rejected by the dry run; their records were not saved, so
		// they find no errors in the second pass and are not logged twice.
		Map<Long, List<DynamicObject>> successSiBaseDynamicObjectsMap = new LinkedHashMap<>(siBaseDynamicObjectsMap);

		// 保存校验通过的社保档案
		if (!successSiBaseDynamicObjects.isEmpty()) {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption siBaseOperateOption = operateOption.copy();
            // strictvalidation is set on the real save, which runs only on records that passed the
            // dry run.
            siBaseOperateOption.setVariableValue("strictvalidation", Boolean.TRUE.toString());
            siBaseOperateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            siBaseOperateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
            siBaseOperateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());

            OperationResult operationResult = opImpl.localInvokeOperation(
                    "save", successSiBaseDynamicObjects.toArray(new DynamicObject[0]), siBaseOperateOption);

            // Errors are read even when the result reports success, so any per-record message
            // still marks its row as failed.
            List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
            Map<Long, String> errMapById = new HashMap<>(16);
            if (errorInfoList != null && !errorInfoList.isEmpty()) {
                errMapById = errorInfoList.stream()
                        .collect(Collectors.toMap(item -> (Long) BaseDataConverter.convert(item.getPkValue(), Long.class),
                                IOperateInfo::getMessage,
                                (oldMsg, newMsg) -> oldMsg + DEFAULT_APPEND_SPLIT + newMsg));
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : successSiBaseDynamicObjectsMap.entrySet()) {
                List<DynamicObject> siBaseList = entry.getValue();
				Long billDataPkId = entry.getKey();
                StringBuilder sbErr = new StringBuilder();
                concatSbErrMsg(sbErr, errMapById, siBaseList);
                ImportBillData importBillData = importBillDataMap.get(billDataPkId);
                if (sbErr.length() > 0) {
                    currImportLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(), sbErr.toString());
                    // billDataPkId is a Long, so this calls remove(Object) and drops the value,
                    // not the element at that index.
                    successPkIdList.remove(billDataPkId);
                }
            }
        }

        // Keeps import order and echoes only the first generated record of each successful row; a
        // row with an empty record list is left out even if it was counted as successful.
        List<DynamicObject> successShowDyObjs = importBillDatas.stream()
                .filter(item -> successPkIdList.contains(item.getPkId())
                        && CollectionUtils.isNotEmpty(siBaseDynamicObjectsMap.get(item.getPkId())))
                .map(item -> siBaseDynamicObjectsMap.get(item.getPkId()).get(0))
                .collect(Collectors.toList());

        // 只回显保存成功的数据
        args.setDynamicObjects(successShowDyObjs.toArray(new DynamicObject[0]));
        // 数据已在上面保存，提交操作改为空操作
        args.getSubmitOPs().put("hcsi_sibase", "donothing_import");

        // Paired with the start log line, this brackets the two saves for tracing.
        LOG.info("beforeCallOperation end");
    }

    /**
     * 把错误信息拼接成一个错误字符串
     * @param sbErr 拼接结果
     * @param errMapById 按社保档案id分组的错误信息
     * @param siBaseList 社保档案对象列表
     */
    private void concatSbErrMsg(StringBuilder sbErr, Map<Long, String> errMapById, List<DynamicObject> siBaseList) {
        // Appends each record's message followed by a line separator, so the result ends with a
        // separator; records with no message add nothing, and an empty builder means the row
        // passed.
        siBaseList.forEach(item -> {
            long id = item.getLong("id");
            String errMsg = errMapById.get(id);
            if (StringUtils.isNotEmpty(errMsg)) {
                sbErr.append(errMsg).append(DEFAULT_APPEND_SPLIT);
            }
        });
    }

    /**
     * Checks each row and writes at most one combined log entry per row. The duplicate set spans
     * the whole batch, so a repeated pair is caught across rows.
     */
    private static void billDataValidateImportList(List<ImportBillData> billDatas, ImportLog importLog) {
        List<String> welfwareTypeList = getWelfareTypeList();
        Set<String> empPayerKeySet = new HashSet<>(16);
        for (int i = 0; i < billDatas.size(); i++) {
            List<String> errMsgList = new ArrayList<>(10);
            ImportBillData billData = billDatas.get(i);
            try {
                JSONObject entityData = billData.getData();
                JSONObject data = entityData.getJSONObject("hcsi_sibase");
                // Codes come from keys of the form "wt{code}__…"; other keys yield null and are
                // filtered, and each unknown code is reported once per row.
                Set<String> importKeySet = data.keySet();
                // 校验险种编码是否存在
                importKeySet.stream().map(key -> extractExcelWelfareTypeCode(key)).distinct()
                        .filter(item -> StringUtils.isNotEmpty(item) && !welfwareTypeList.contains(item))
                        .map(item -> ResManager.loadKDString("不存在编码为“{0}”的已审核、可用的险种，请检查后重试。", "SiBaseImport_8",
                                "sit-hcsi-formplugin", item))
                        .forEach(item -> errMsgList.add(item));
                // 校验是否参保只能填写是或否
                if(CollectionUtils.isNotEmpty(importKeySet) && importKeySet.stream()
                        .anyMatch(item -> item != null && item.contains("__insured")
                                        && !getYesString().equals(data.getString(item))
                                        && !getNoString().equals(data.getString(item))
                        )) {
                    // Raised when any field whose name contains "__insured" holds something other
                    // than the localized yes or no, including an empty value.
                    errMsgList.add(ResManager.loadKDString("请填写 {0} 或 {1}。", "SiBaseImport_10",
                            "sit-hcsi-formplugin", getYesString(), getNoString()));
                }
                if(CollectionUtils.isNotEmpty(importKeySet) && !importKeySet.stream()
                        .anyMatch(item -> item != null && item.contains("__insured")
                                && (getYesString().equals(data.getString(item))
                                || getNoString().equals(data.getString(item))))
                ) {
                    // Raised when no insured field holds yes or no, which also covers a row with
                    // no insured fields at all.
                    errMsgList.add(ResManager.loadKDString("请至少填写一个需参保的险种。", "SiBaseImport_9",
                            "sit-hcsi-formplugin"));
                }
                // The first row with a given employee–payer pair passes and later ones are
                // flagged. Example: rows 3 and 7 both 1001_2002 logs row 7. Missing ids give
                // "null" in the key, so two such rows also collide.
                Long employeeId = (Long) SIBaseImportUtil.getJsonValue(data, "employee.id");
                Long welfarepayerId = (Long) SIBaseImportUtil.getJsonValue(data, "welfarepayer.id");
                if (!empPayerKeySet.add(employeeId + "_" + welfarepayerId)) {
                    errMsgList.add(ResManager.loadKDString("工号和参保单位相同，不允许导入。", "SiBaseImport_3",
                            "sit-hcsi-formplugin"));
                }
            } catch (Exception ex) {
                // The exception is logged and rethrown, which stops validation of the whole batch;
                // the message added just above is never written, because the throw comes before
                // writeRowLog.
                LOG.error(ex);
                errMsgList.add(ResManager.loadKDString("必填校验发生异常。", "SiBaseImport_1",
                        "sit-hcsi-formplugin"));
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
            // All messages for a row are joined with the line separator into one entry covering
            // its start and end index.
            if (!errMsgList.isEmpty()) {
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), String.join(DEFAULT_APPEND_SPLIT, errMsgList));
            }
        }
    }

    /**
     * Yes and no are localized texts, so sheet cells must match the current language's wording
     * exactly to count.
     */
    private static String getYesString() {
        return ResManager.loadKDString("是", "SiBaseImport_4",
                "sit-hcsi-formplugin");
    }

    private static String getNoString() {
        return ResManager.loadKDString("否", "SiBaseImport_7",
                "sit-hcsi-formplugin");
    }

    /**
     * Only numbers of welfare types with enable 1 and status C are returned; this list decides
     * which "wt" codes are accepted and which fields are grouped into records.
     */
    private static List<String> getWelfareTypeList() {
        HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        // 查询已审核、可用的险种
        DynamicObject[] welfwareTypeDyObjArr = welfareTypeServiceHelper.queryOriginalArray("number",
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("status", "=", "C")});
        return Arrays.stream(welfwareTypeDyObjArr).map(item -> item.getString("number")).collect(Collectors.toList());
    }

    /**
     * 抽取出excel拼接字符串中的险种编码
     * 字段名形如 wt{险种编码}__xxx
     */
    private static String extractExcelWelfareTypeCode(String fieldName) {
        // Example: "wtSI01__insured" gives "SI01". "wt__x" gives null because the "__" sits at
        // index 2, and a name without "__" also gives null.
        if (fieldName == null || !fieldName.startsWith("wt")) {
            // 不是以wt开头，则直接返回null
            return null;
        }
        // 查找第一个出现双下划线的位置
        int doubleUnderscoreIndex = fieldName.indexOf("__");
        if (doubleUnderscoreIndex > 2) {
            // 提取从"wt"之后到第一个"__"之前的部分
            return fieldName.substring(2, doubleUnderscoreIndex);
        }

        return null;
    }

    /**
     * 提取第一个双下划线"__"后面的部分
     *
     * @param fieldName 原始字符串
     * @return 子字符串或null
     */
    private static String getPartAfterUnderStr(String fieldName) {
        // 检查输入是否为空
        if (fieldName == null) {
            // Example: "wtSI01__paybaseofemployee" gives "paybaseofemployee"; only the first "__"
            // splits, so "a__b__c" gives "b__c".
            return null;
        }

        // 查找第一个出现双下划线的位置
        int doubleUnderscoreIndex = fieldName.indexOf("__");

        // 如果找到了双下划线，则提取之后的部分
        if (doubleUnderscoreIndex != -1) {
            // 返回双下划线之后的所有字符（跳过两个下划线字符）
            return fieldName.substring(doubleUnderscoreIndex + 2);
        }

        // 如果没有找到双下划线，返回null
        return null;
    }

}
