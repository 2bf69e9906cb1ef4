package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the social-insurance application, each with its resource id; the text may hold
 * {0}-style placeholders that the arguments fill.
 */
public enum HCSIErrInfoEnum {
    SI_BASE_FILE_NOT_EXIST("社保档案不存在。", "HCSIErrInfoEnum_SIBase_0"),
    SI_BASE_FILE_NOT_EXIST_NOT_SAVE_OR_NOT_AUDITED("社保档案不是暂存或已审核状态，不能保存缴费基数。", "HCSIErrInfoEnum_SIBase_1"),
    SI_BASE_WELFARE_TYEPE_NOT_EXIST_OR_NOT_AUDITED("险种不存在或未审核。", "HCSIErrInfoEnum_SIBase_2"),
    SI_BASE_SAVE_ERROR("{0}第{1}行保存失败：{2}", "HCSIErrInfoEnum_SIBase_3"),
    FILE_HAD_BEEN_DELETED("社保档案已被删除。", "HCSIErrInfoEnum_File_0");

    private final String text;
    private final String resId;

    HCSIErrInfoEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resId, "sit-hcsi-business", args);
    }

    public String getInfo(Object... args) {
        return getErrInfo(args);
    }
}
