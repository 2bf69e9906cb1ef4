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
    FILE_HAD_BEEN_DELETED("社保档案已被删除。", "HCSIErrInfoEnum_File_0"),
    CAL_TASK_LOCKED("社保任务{0}正在进行“{1}”操作，不能进行“{2}”操作。", "HCSIErrInfoEnum_CalTask_0"),
    CAL_PERSON_TASK_LOCKED("所属社保任务正在进行“{0}”操作，不能进行“{1}”操作。", "HCSIErrInfoEnum_CalTask_1"),
    CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT("无“社保计算”的“推送至算薪”权限，请联系管理员。", "HCSIErrInfoEnum_CalTask_2"),
    COMMON_OPERATE_SUCCESSFULLY("{0}成功", "HCSIErrInfoEnum_CalTask_3"),
    COMMON_OPERATE_FAILED("{0}失败", "HCSIErrInfoEnum_CalTask_4"),
    COMMON_OP_MES_MORE_THAN_MAX_SIZE("提示信息超过{0}条，只显示其中{0}条。", "HCSIErrInfoEnum_CalTask_5"),
    CAL_TASK_EXPORT_ALL_EMPTY("所选任务内，没有可导出的社保明细数据。", "HCSIErrInfoEnum_CalTask_6");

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
