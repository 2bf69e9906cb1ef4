/*
 * Error texts of the social-insurance application, each with placeholders {0}, {1} ... filled by getErrInfo.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

public enum HCSIErrInfoEnum {
    FILE_HAD_BEEN_DELETED("社保档案已被删除。", "HCSIErrInfoEnum_0");

    private final String errInfo;
    private final String resId;

    HCSIErrInfoEnum(String errInfo, String resId) {
        this.errInfo = errInfo;
        this.resId = resId;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(errInfo, resId, "sit-hcsi-business", args);
    }
}
