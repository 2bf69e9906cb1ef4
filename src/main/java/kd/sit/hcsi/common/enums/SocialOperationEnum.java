/*
 * Lists the social-insurance calculation operations. Each one pairs an operation key with a
 * display name, localized through a resource key of the sit-hcsi-common project.
 */
package kd.sit.hcsi.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保计算的操作：操作标识与操作名称。
 */
public enum SocialOperationEnum {
    OP_AUDIT("donothing_audit", "审核", "SocialOperationEnum_0"),
    OP_UNAUDIT("donothing_unaudit", "反审核", "SocialOperationEnum_1"),
    OP_CLOSE("donothing_close", "关闭", "SocialOperationEnum_2"),
    OP_DELETE_TASK("donothing_deletetask", "删除", "SocialOperationEnum_3"),
    OP_EXPORTDETAIL("donothing_exportdetail", "导出社保明细", "SocialOperationEnum_4"),
    OP_CAL_PERSON_RECAL("donothing_calpersonrecal", "重新计算", "SocialOperationEnum_5"),
    OP_ADJUSTDETAIL("donothing_adjustdetail", "调整明细", "SocialOperationEnum_6"),
    OP_IMPORT_ADJUSTDATA("import_adjustdata", "引入调整数据", "SocialOperationEnum_7");

    private final String operationKey;
    private final String name;
    private final String resKey;

    /**
     * resKey looks up the translation of name; name is the text used when no translation is found.
     */
    SocialOperationEnum(String operationKey, String name, String resKey) {
        this.operationKey = operationKey;
        this.name = name;
        this.resKey = resKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /**
     * The name is loaded on each call, so it follows the current language.
     */
    public String getOperationName() {
        return ResManager.loadKDString(name, resKey, "sit-hcsi-common");
    }
}
