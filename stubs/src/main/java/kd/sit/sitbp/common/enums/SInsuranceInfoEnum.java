// Stand-in for the maker's SIT library social-insurance messages.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SInsuranceInfoEnum {
    COMMON_DATA_HAD_BEEN_DELETED("数据已被删除，请刷新后重试。", "SInsuranceInfoEnum_0");

    private final String text;
    private final String resKey;

    SInsuranceInfoEnum(String text, String resKey) {
        this.text = text;
        this.resKey = resKey;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resKey, "sit-sitbp-common", args);
    }
}
