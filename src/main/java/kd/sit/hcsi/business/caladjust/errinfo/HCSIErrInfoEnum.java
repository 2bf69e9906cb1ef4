package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the social-insurance application, each formatted with its arguments ({0}, {1} ...).
 */
public enum HCSIErrInfoEnum {
    FILE_HAD_BEEN_DELETED("参保档案已被删除，请刷新后重试。", "HCSIErrInfoEnum_0"),
    COMMON_CHINA_COMMA("、", "HCSIErrInfoEnum_1"),
    FILE_CHANGE_INSURE_STATUS("只有当前版本且状态为暂存或已审核的档案可以变更保险状态。", "HCSIErrInfoEnum_2");

    private final String text;
    private final String key;

    HCSIErrInfoEnum(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, key, "sit-hcsi-business", args);
    }
}
