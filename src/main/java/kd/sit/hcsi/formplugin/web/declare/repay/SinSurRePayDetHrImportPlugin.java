/*
 * Hooks into HR import of repay records. A custom validator registered with the AFTER order only
 * captures the import log. Before the save operation, the plugin turns data-permission checks on,
 * matches each row's employee and welfare payer to a social insurance file, copies the file's org
 * and drops rows that fail. The dropped rows' messages go to the captured log against their sheet
 * ranges. If beforeInitValidator has not run first, no log is held and those messages are not
 * written.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;

/**
 * 补缴社保单 导入插件
 */
public final class SinSurRePayDetHrImportPlugin implements HRImportPlugin {

    /** 当前引入日志对象 */
    private ImportLog currImportLog;

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // Checks nothing; it keeps the log so beforeCallOperation can write row errors to
                // it.
                currImportLog = importLog;
            }
        });
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        // 关闭跳过数据权限校验的标识，保存时校验数据权限
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        if (operateOptions != null) {
            // Every operation option gets the same three flags, so permission is checked for each
            // operation the import calls.
            operateOptions.forEach((key, operateOption) -> {
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
            });
        }

        Object[] dynamicObjects = args.getDynamicObjects();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // 填充社保档案到补缴单
        Map<Long, String> pkIdErrMsgMap = new HashMap<>(16);
        // Matched rows come back; each failing row leaves only its message, keyed by the row's id.
        List<DynamicObject> validDyObjs = assignSinsurFileToData(dynamicObjects, pkIdErrMsgMap);

        // 设置有效数据
        args.setDynamicObjects(validDyObjs.toArray(new DynamicObject[0]));

        // 记录错误日志
        if (!pkIdErrMsgMap.isEmpty() && currImportLog != null) {
            for (ImportBillData importBillData : args.getImportBillDatas()) {
                // Rows are joined to messages by pkId, which must equal the id read in
                // assignSinsurFileToData.
                String errMsg = pkIdErrMsgMap.get(importBillData.getPkId());
                if (errMsg != null) {
                    currImportLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(), errMsg);
                }
            }
        }
    }

    /**
     * 填充社保档案到补缴单
     *
     * @param dynamicObjects  补缴单动态对象数组
     * @param pkIdErrMsgMap   错误信息map
     * @return 有效的补缴单动态对象
     */
    private List<DynamicObject> assignSinsurFileToData(Object[] dynamicObjects, Map<Long, String> pkIdErrMsgMap) {
        Set<Long> employeeIds = new HashSet<>(16);
        List<DynamicObject> repayDets = new ArrayList<>(dynamicObjects.length);

        for (Object obj : dynamicObjects) {
            // Entries that are not DynamicObject are left out of the result.
            if (obj instanceof DynamicObject) {
                DynamicObject repayDet = (DynamicObject) obj;
                long employeeId = repayDet.getLong("employee.id");
                // Rows without a positive employee id are kept and still go through matching, but
                // add nothing to the query.
                if (employeeId > 0) {
                    employeeIds.add(employeeId);
                }
                repayDets.add(repayDet);
            }
        }

        // With no employee ids, no file query is made and every row is returned unmatched, without
        // its datasource being set.
        if (employeeIds.isEmpty()) {
            return repayDets;
        }

        // 按员工查询社保档案表
        HashBasedTable<Long, Long, DynamicObject> fileTableInDb =
                SinsurFileServiceHelper.queryFileTableByEmployeeIds(employeeIds);

        List<DynamicObject> validDyObjs = new ArrayList<>(repayDets.size());
        for (DynamicObject repayDet : repayDets) {
            String errMsg = SinsurFileServiceHelper.matchAndSetSinsurFile(
                    fileTableInDb, repayDet, "employee", "welfarepayer");

            // An empty message counts as a match, after which the sinsurfile set on the row
            // supplies the org.
            if (errMsg.isEmpty()) {
                // 从社保档案中获取组织并赋值
                DynamicObject matchedFile = repayDet.getDynamicObject("sinsurfile");
                if (matchedFile != null) {
                    DynamicObject orgObj = matchedFile.getDynamicObject("org");
                    if (orgObj != null) {
                        // The file's org replaces any imported org; a file without an org leaves
                        // the imported value in place.
                        repayDet.set("org", orgObj);
                    }
                }
                repayDet.set("datasource", "import"); // 设置数据来源为“导入”
                validDyObjs.add(repayDet);
            } else {
                pkIdErrMsgMap.put(repayDet.getLong("id"), errMsg);
            }
        }
        return validDyObjs;
    }
}
