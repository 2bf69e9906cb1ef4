package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保福利提示信息：每项一条可带 {0} 参数的提示文本
 */
public enum HCSIErrInfoEnum {
    DCL_RULE_ENT_BIZ_NAME_USED("第{0}行申报业务名称已被申报记录使用，不能删除。", "HCSIErrInfoEnum_DCL_RULE_ENT_BIZ_NAME_USED"),
    DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM("无“{0}”的“导出”权限，请联系管理员。", "HCSIErrInfoEnum_DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM"),
    COMMON_EXPORT_OP("导出", "HCSIErrInfoEnum_COMMON_EXPORT_OP");

    private final String text;
    private final String resourceKey;

    HCSIErrInfoEnum(String text, String resourceKey) {
        this.text = text;
        this.resourceKey = resourceKey;
    }

    /** The localised text with its {0}... arguments filled in. */
    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resourceKey, "sit-hcsi-business", args);
    }
}
