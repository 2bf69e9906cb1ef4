package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保计算的提示信息：文本与资源键，占位符由 getErrInfo 的参数填充。
 */
public enum HCSIErrInfoEnum {
    CAL_TASK_LOCKED("社保任务{0}正在进行“{1}”操作，不能进行“{2}”操作。", "HCSIErrInfoEnum_0"),
    CAL_PERSON_TASK_LOCKED("所属社保任务正在进行“{0}”操作，不能进行“{1}”操作。", "HCSIErrInfoEnum_1"),
    CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT("无“社保计算”的“推送至算薪”权限，请联系管理员。", "HCSIErrInfoEnum_2"),
    COMMON_OPERATE_SUCCESSFULLY("{0}成功", "HCSIErrInfoEnum_3"),
    COMMON_OPERATE_FAILED("{0}失败", "HCSIErrInfoEnum_4"),
    COMMON_OP_MES_MORE_THAN_MAX_SIZE("提示信息超过{0}条，只显示其中{0}条。", "HCSIErrInfoEnum_5"),
    CAL_TASK_EXPORT_ALL_EMPTY("所选任务内，没有可导出的社保明细数据。", "HCSIErrInfoEnum_6");

    private final String text;
    private final String resKey;

    HCSIErrInfoEnum(String text, String resKey) {
        this.text = text;
        this.resKey = resKey;
    }

    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resKey, "sit-hcsi-business", args);
    }
}
