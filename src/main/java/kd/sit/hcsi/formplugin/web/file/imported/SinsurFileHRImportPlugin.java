/*
 * Import extension for social insurance file records (hcsi_sinsurfile) and their hcsi_sibase
 * attachment rows. Before loading, it limits matched file records to status other than E when
 * every imported row is a file. During validation, it swaps out the data permission validator and
 * captures the import log. After validation, it fills open end dates. Before the save operation,
 * it links each attachment to a file by employee and welfare payer, fills the file's position
 * relation, and writes the rows that fail to the captured log.
 */
package kd.sit.hcsi.formplugin.web.file.imported;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * 信息导入-社保参保档案拓展插件
 *
 */
public class SinsurFileHRImportPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(SinsurFileHRImportPlugin.class);
    /**
     * Entity numbers treated as attachments that must be matched to a file by employee and welfare
     * payer; holds only hcsi_sibase.
     */
    private static final Set<String> SI_FILE_ATTACHS = ImmutableSetUtil.of("hcsi_sibase");
    /**
     * Set by the custom validator during validation and read later in beforeCallOperation; it
     * stays null if that validator never ran, and then no row errors are written.
     */
    private ImportLog currImportLog = null;

    /**
     * Adds the status filter to the common load filters only when getQFilterBeforeLoadEntity
     * yields one.
     */
    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        this.getQFilterBeforeLoadEntity(args.getBillDatas()).ifPresent((filter) -> {
            args.getCommonFilters().add(filter);
        });
    }

    /**
     * Returns a filter excluding status E only when every row's main entity is hcsi_sinsurfile; a
     * null list is treated as empty.
     */
    private Optional<QFilter> getQFilterBeforeLoadEntity(List<ImportBillData> billDatas) {
        long startTime = System.currentTimeMillis();
        QFilter filter = null;
        if (null == billDatas) {
            billDatas = new ArrayList<>(0);
        }

        // allMatch on an empty stream is true, so an empty import still gets the filter, while a
        // mix such as [hcsi_sinsurfile, hcsi_sibase] gets none.
        boolean allMatch = billDatas.stream()
                .map(ImportBillData::getMainEntityId)
                .allMatch((entityId) -> {
                    return "hcsi_sinsurfile".equals(entityId);
                });
        if (allMatch) {
            filter = new QFilter("status", "!=", "E");
        }

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.beforeLoadEntity: cost time : {}",
                (System.currentTimeMillis() - startTime));

        return Optional.ofNullable(filter);
    }

    /**
     * Replaces two standard validators with handlers from this class.
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The data rule permission validator gets the IGNORE role and an empty body; permission
        // checks are switched on for the save operation instead in openPermissionParams.
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.IGNORE;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {

            }
        });
        // The custom validator runs with the AFTER role and does no checking; it exists to hand
        // the import log to this plugin.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                currImportLog = importLog;
            }
        });
    }

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        handleDataAfterValidate(args.getBillDatas());
    }

    /**
     * 处理校验之后的数据
     *
     * @param billDatas
     */
    private void handleDataAfterValidate(List<ImportBillData> billDatas) {
        long startTime = System.currentTimeMillis();
        if (null == billDatas) {
            billDatas = new ArrayList<>(0);
        }

        // Rows with a null main entity id, no data, or no JSON object under that id are skipped,
        // so the switch below never sees a null key.
        for (ImportBillData billData : billDatas) {
            String mainEntityId = billData.getMainEntityId();
            JSONObject mainEntityData = null;
            if (mainEntityId != null) {
                if (null == billData.getData() || null == billData.getData().getJSONObject(mainEntityId)) {
                    continue;
                }
                mainEntityData = billData.getData().getJSONObject(mainEntityId);
            }
            if (null == mainEntityData) {
                continue;
            }

            // An empty end date is filled with the system maximum date in milliseconds: bsled for
            // file rows and enddate for hcsi_sibase rows; other entities are left unchanged.
            switch (mainEntityId) {
                case "hcsi_sinsurfile": {
                    Date bsled = mainEntityData.getDate("bsled");
                    if (null == bsled) {
                        mainEntityData.put("bsled", HRDateTimeUtils.getSysMaxDate().getTime());
                    }
                    break;
                }
                case "hcsi_sibase": {
                    Date enddate = mainEntityData.getDate("enddate");
                    if (null == enddate) {
                        mainEntityData.put("enddate", HRDateTimeUtils.getSysMaxDate().getTime());
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.afterValidate: cost time : {}",
                (System.currentTimeMillis() - startTime));
    }


    /**
     * Filters out attachment rows that match no file, then writes each rejected row's message to
     * the import log by sheet and row range.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        long startTime = System.currentTimeMillis();
        // 将非法单据，拆分到错误报告
        Table<String, Long, String> entityIdPkIdAndErrMsgTable = HashBasedTable.create();
        // The table is filled by the filtering step, so it must run before the log loop below;
        // only the objects it returns are passed on to the operation.
        List<DynamicObject> validDyObjs = this.handleDataBeforeCallOperation(args.getDynamicObjects(), entityIdPkIdAndErrMsgTable);
        args.setDynamicObjects(validDyObjs.toArray(new DynamicObject[0]));
        // Runs after the objects are replaced, and applies to every operation option.
        openPermissionParams(args.getOperateOptions());

        for (ImportBillData importBillData : args.getImportBillDatas()) {
            // A message is written only when a rejected object's entity name and id equal this
            // row's main entity id and pk id.
            String errMsg = entityIdPkIdAndErrMsgTable.get(importBillData.getMainEntityId(), importBillData.getPkId());
            if (errMsg != null && currImportLog != null) {
                currImportLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errMsg);
            }
        }
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.beforeCallOperation：end, cost time={}",
                System.currentTimeMillis() - startTime);
    }

    /**
     * Sets each operation option so that data and special data permissions are not skipped and the
     * save operation checks permission; a null map is ignored.
     */
    private static void openPermissionParams(Map<String, OperateOption> operateOptions) {
        if (null != operateOptions) {
            operateOptions.forEach((key, operateOption) -> {
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
            });
        }
    }

    /**
     * 前置处理单据数据
     *
     * @param dynamicObjects 导入单据数据
     * @return 合法单据
     */
    private List<DynamicObject> handleDataBeforeCallOperation(Object[] dynamicObjects, Table<String, Long, String> entityIdPkIdAndErrMsgTable) {
        long startTime = System.currentTimeMillis();
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.beforeCallOperation：begin");
        // Both tables are keyed by employee id, then welfare payer id; for example, a file for
        // employee 101 under welfare payer 7 sits in cell (101, 7). A second file with the same
        // pair replaces the first.
        HashBasedTable<Long, Long, DynamicObject> currEmployeeIdAndWelfarePayerIdAndFileDyTable = HashBasedTable.create();
        HashBasedTable<Long, Long, DynamicObject> employeeIdAndWelfarePayerIdAndFileDyTableInDb = HashBasedTable.create();
        Set<Long> employeeIdSetForAttach = new HashSet<>(64);
        Set<Long> assignmentIds = new HashSet<>(64);
        Set<String> entityNumbers = new LinkedHashSet<>(4);
        boolean isMap = false;
        // First pass: each element is either a single object or a map from entity number to object
        // list, and both shapes are indexed the same way.
        for (Object obj : dynamicObjects) {
            if (obj instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) obj;
                entityNumbers.add(dynamicObject.getDynamicObjectType().getName());
                if ("hcsi_sinsurfile".equals(dynamicObject.getDynamicObjectType().getName())) {
                    long employeeId = dynamicObject.getLong("employee.id");
                    currEmployeeIdAndWelfarePayerIdAndFileDyTable.put(employeeId, dynamicObject.getLong("welfarepayer.id"), dynamicObject);
                    // Files with no position relation id collect their employee's assignment id,
                    // used below to look up a primary position relation.
                    if (dynamicObject.getLong("empposorgrel.id") <= 0L) {
                        assignmentIds.add(dynamicObject.getLong("employee.assignment.id"));
                    }
                    long manageregionId = dynamicObject.getLong("manageregion.id");
                    if (manageregionId == 0L) {
                        // A file without a management region gets the default region constant
                        // before it is saved.
                        dynamicObject.set("manageregion", SinsurFileConstants.MANAGEREGION_CHN);
                    }
                } else if (SI_FILE_ATTACHS.contains(dynamicObject.getDynamicObjectType().getName())) {
                    employeeIdSetForAttach.add(dynamicObject.getLong("employee.id"));
                }
            } else if (obj instanceof Map) {
                isMap = true;
                Map<String, List<DynamicObject>> resultMap = (Map) obj;

                List<DynamicObject> siFileDies = resultMap.getOrDefault("hcsi_sinsurfile", Collections.emptyList());
                for (DynamicObject dynamicObject : siFileDies) {
                    long employeeId = dynamicObject.getLong("employee.id");
                    currEmployeeIdAndWelfarePayerIdAndFileDyTable.put(employeeId, dynamicObject.getLong("welfarepayer.id"), dynamicObject);
                    if (dynamicObject.getLong("empposorgrel.id") <= 0L) {
                        assignmentIds.add(dynamicObject.getLong("employee.assignment.id"));
                    }
                    long manageregionId = dynamicObject.getLong("manageregion.id");
                    if (manageregionId == 0L) {
                        dynamicObject.set("manageregion", SinsurFileConstants.MANAGEREGION_CHN);
                    }
                }
                // Only the employee ids of attachments are needed here, to limit the database
                // query below.
                SI_FILE_ATTACHS.stream().flatMap((attachId) -> resultMap.getOrDefault(attachId, Collections.emptyList()).stream())
                        .forEach((attachDyObj) -> employeeIdSetForAttach.add(attachDyObj.getLong("employee.id")));
            }
        }

        long endTime = System.currentTimeMillis();

        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.handleDataBeforeCallOperation：entityNumbers={}, and isMap={}, size = {} and cost time={}"
                , String.join(",", entityNumbers), isMap, dynamicObjects.length, (endTime - startTime));

        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurfile");
        // Loads the current version of existing files, excluding status E, for the employees that
        // appear on attachment rows.
        QFilter filter = new QFilter("employee.id", "in", employeeIdSetForAttach);
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "!=", "E");
        DynamicObject[] siFileDies = helper.load(BaseDataHisHelper.getSelectProperties("hcsi_sinsurfile"), filter.toArray());

        if (null == siFileDies) {
            siFileDies = new DynamicObject[0];
        }

        for (DynamicObject dynamicObject : siFileDies) {
            employeeIdAndWelfarePayerIdAndFileDyTableInDb.put(dynamicObject.getLong("employee.id"), dynamicObject.getLong("welfarepayer.id"), dynamicObject);
        }


        // The returned map is read by the file's employee id in setEmpposorgelAttachInfo.
        Map<Long, List<DynamicObject>> empposorgrelListGroupByEmployeeId = SinsurFileServiceHelper.queryPrimayEmpposorgrel(assignmentIds);

        List<DynamicObject> validDyObjs = new ArrayList<>(dynamicObjects.length);
        // Second pass: attachments are checked against the tables built above and files are
        // completed and kept. Single objects of any other entity are not added to the returned
        // list.
        for (Object obj : dynamicObjects) {
            if (obj instanceof DynamicObject) {
                DynamicObject dynamicObject = (DynamicObject) obj;
                String entityNumber = dynamicObject.getDynamicObjectType().getName();
                if (SI_FILE_ATTACHS.contains(entityNumber)) {
                    String errMsg = setSiFileAndWelfarePayer(currEmployeeIdAndWelfarePayerIdAndFileDyTable, employeeIdAndWelfarePayerIdAndFileDyTableInDb, dynamicObject);
                    // An empty message means the attachment matched a file; otherwise the message
                    // is stored under the entity name and the object's id, and the object is left
                    // out.
                    if (!errMsg.isEmpty()) {
                        entityIdPkIdAndErrMsgTable.put(dynamicObject.getDynamicObjectType().getName(), dynamicObject.getLong("id"), errMsg);
                    } else {
                        validDyObjs.add(dynamicObject);
                    }
                } else if ("hcsi_sinsurfile".equals(entityNumber)) {
                    this.setEmpposorgelAttachInfo(empposorgrelListGroupByEmployeeId, validDyObjs, dynamicObject);
                }
            } else if (obj instanceof Map) {
                Map<String, List<DynamicObject>> resultMap = (Map) obj;
                for (String siFileAttach : SI_FILE_ATTACHS) {
                    // For map elements, failing attachments are removed from the map's own list in
                    // place, and passing ones stay there; a missing key yields a new empty list,
                    // so nothing is removed.
                    List<DynamicObject> siFileAttachDyObjs = resultMap.getOrDefault(siFileAttach, new ArrayList<>(10));
                    for (Iterator<DynamicObject> iterator = siFileAttachDyObjs.iterator(); iterator.hasNext(); ) {
                        DynamicObject dynamicObject = iterator.next();
                        String errMsg = setSiFileAndWelfarePayer(currEmployeeIdAndWelfarePayerIdAndFileDyTable, employeeIdAndWelfarePayerIdAndFileDyTableInDb, dynamicObject);
                        if (!errMsg.isEmpty()) {
                            entityIdPkIdAndErrMsgTable.put(dynamicObject.getDynamicObjectType().getName(), dynamicObject.getLong("id"), errMsg);
                            iterator.remove();
                        }
                    }
                }

                // Every file in the map is completed and added to the returned list.
                List<DynamicObject> siFileDyObjs = resultMap.getOrDefault("hcsi_sinsurfile", Collections.emptyList());
                siFileDyObjs.forEach(siFileDyObj -> this.setEmpposorgelAttachInfo(empposorgrelListGroupByEmployeeId, validDyObjs, siFileDyObj));
            }
        }
        return validDyObjs;
    }

    /**
     * Only logs; nothing is done after the operation.
     */
    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        LOG.info("SIT_HCSI_SINSURFILE, SinsurFileHRImportPlugin.afterCallOperation：begin");
    }

    /**
     * 补全参保档案和福利档案的参保关系字段
     *
     * @param currEmployeeIdAndWelfarePayerIdAndFileDyTable
     * @param employeeIdAndWelfarePayerIdAndFileDyTableInDb
     * @param dynamicObject
     */
    private String setSiFileAndWelfarePayer(HashBasedTable<Long, Long, DynamicObject> currEmployeeIdAndWelfarePayerIdAndFileDyTable,
                                            HashBasedTable<Long, Long, DynamicObject> employeeIdAndWelfarePayerIdAndFileDyTableInDb,
                                            DynamicObject dynamicObject) {
        // Existing files in the database are tried first; an empty message ends the search.
        String errMsg = SinsurFileServiceHelper.matchAndSetSinsurFile(employeeIdAndWelfarePayerIdAndFileDyTableInDb, dynamicObject, "employee", "welfarepayer");
        if (errMsg.isEmpty()) {
            return errMsg;
        } else {
            // Otherwise it retries against files in the same import, so an attachment for a file
            // created in this batch still passes; when both fail, the message returned is the one
            // from this second attempt.
            return SinsurFileServiceHelper.matchAndSetSinsurFile(currEmployeeIdAndWelfarePayerIdAndFileDyTable, dynamicObject, "employee", "welfarepayer");
        }
    }


    /**
     * 用任职经历信息补全参保档案，并加入合法单据
     *
     * @param empposorgrelListGroupByEmployeeId
     * @param validDyObjs
     * @param siFileDyObj
     */
    private void setEmpposorgelAttachInfo(Map<Long, List<DynamicObject>> empposorgrelListGroupByEmployeeId, List<DynamicObject> validDyObjs, DynamicObject siFileDyObj) {
        DynamicObject empposorgrelDy = siFileDyObj.getDynamicObject("empposorgrel");
        long employeeId = siFileDyObj.getLong("employee.id");

        // When the file has no position relation, or its id is zero or negative, the first entry
        // found for the file's employee is used.
        if (empposorgrelDy == null || empposorgrelDy.getLong("id") <= 0L) {
            List<DynamicObject> empposorgrelDyObjs = empposorgrelListGroupByEmployeeId.getOrDefault(employeeId, Collections.emptyList());
            if (!empposorgrelDyObjs.isEmpty()) {
                empposorgrelDy = empposorgrelDyObjs.get(0);
            }
        }

        // A relation is applied only when it has a positive id, and it also sets the file's
        // assignment and admin org from that relation.
        if (empposorgrelDy != null && empposorgrelDy.getLong("id") > 0L) {
            siFileDyObj.set("empposorgrel", empposorgrelDy);
            siFileDyObj.set("assignment", empposorgrelDy.getDynamicObject("assignment"));
            siFileDyObj.set("adminorg", empposorgrelDy.getDynamicObject("adminorg"));
        }
        // The file is added to the valid list whether or not a relation was found.
        validDyObjs.add(siFileDyObj);
    }

}
