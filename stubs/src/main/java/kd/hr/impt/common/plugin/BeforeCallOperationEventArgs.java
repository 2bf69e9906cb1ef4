// Stand-in for the HR import framework's event before the save: the built objects, their rows, and the operation per entity.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {
    private Object[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;
    private final Map<String, OperateOption> operateOptions;
    private final Map<String, String> submitOPs;

    public BeforeCallOperationEventArgs(Object[] dynamicObjects, List<ImportBillData> importBillDatas,
                                        Map<String, OperateOption> operateOptions, Map<String, String> submitOPs) {
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
        this.operateOptions = operateOptions;
        this.submitOPs = submitOPs;
    }

    /** Each element a DynamicObject, or a map from entity number to its objects. */
    public Object[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Object[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    /** Entity number to the operation key the framework invokes on its objects. */
    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }
}
