/*
 * Each constant pairs a default Chinese message with a resource id. getErrInfo looks the wording
 * up through ResManager in the sit-hcsi-business project and fills the {0}, {1}, … placeholders
 * with the arguments in order. getInfo is only a second name for the same lookup.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the social-insurance application, each with its resource id; the text may hold
 * {0}-style placeholders that the arguments fill.
 */
public enum HCSIErrInfoEnum {
    /**
     * These two are bare operation names with no placeholders.
     */
    LAUNCH_CAL("发起计算", "HCSIErrInfoEnum_Cal_0"),
    UPDATE_PERSON_AND_CAL("更新人员并计算", "HCSIErrInfoEnum_Cal_1"),
    CAL_LAUNCH_PAYER_NOT_EXIST("实际参保单位不存在或已删除。", "HCSIErrInfoEnum_Cal_2"),
    CAL_LAUNCH_TASK_AUDITED("{0}：{1}的社保计算任务{2}已审核，不能发起计算。", "HCSIErrInfoEnum_Cal_3"),
    CAL_LAUNCH_NO_FILE("{0}：没有可计算的社保档案。", "HCSIErrInfoEnum_Cal_4"),
    CAL_LAUNCH_TASK_LOCKED("{0}：社保计算任务{1}正在处理中，请稍后再试。", "HCSIErrInfoEnum_Cal_5"),
    CAL_FILE_NO_STANDARD("社保档案{0}未设置社保标准。", "HCSIErrInfoEnum_Cal_6"),
    CAL_FILE_NO_BASE("社保档案{0}缺少福利类型{1}的缴费基数。", "HCSIErrInfoEnum_Cal_7"),
    SI_BASE_FILE_NOT_EXIST("社保档案不存在。", "HCSIErrInfoEnum_SIBase_0"),
    SI_BASE_FILE_NOT_EXIST_NOT_SAVE_OR_NOT_AUDITED("社保档案不是暂存或已审核状态，不能保存缴费基数。", "HCSIErrInfoEnum_SIBase_1"),
    SI_BASE_WELFARE_TYEPE_NOT_EXIST_OR_NOT_AUDITED("险种不存在或未审核。", "HCSIErrInfoEnum_SIBase_2"),
    SI_BASE_SAVE_ERROR("{0}第{1}行保存失败：{2}", "HCSIErrInfoEnum_SIBase_3"),
    DCL_RULE_ENT_BIZ_NAME_USED("第{0}行申报业务名称已被申报记录使用，不能删除。", "HCSIErrInfoEnum_Dcl_0"),
    DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM("无“{0}”的“导出”权限，请联系管理员。", "HCSIErrInfoEnum_Dcl_1"),
    COMMON_EXPORT_OP("导出", "HCSIErrInfoEnum_Common_1"),
    FILE_HAD_BEEN_DELETED("参保档案已被删除，请刷新后重试。", "HCSIErrInfoEnum_File_0"),
    /**
     * A separator rather than a message: the Chinese enumeration comma, kept here so it can be
     * localized like the other texts.
     */
    COMMON_CHINA_COMMA("、", "HCSIErrInfoEnum_Common_0"),
    FILE_CHANGE_INSURE_STATUS("只有当前版本且状态为暂存或已审核的档案可以变更保险状态。", "HCSIErrInfoEnum_File_1"),
    CAL_TASK_LOCKED("社保任务{0}正在进行“{1}”操作，不能进行“{2}”操作。", "HCSIErrInfoEnum_CalTask_0"),
    CAL_PERSON_TASK_LOCKED("所属社保任务正在进行“{0}”操作，不能进行“{1}”操作。", "HCSIErrInfoEnum_CalTask_1"),
    CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT("无“社保计算”的“推送至算薪”权限，请联系管理员。", "HCSIErrInfoEnum_CalTask_2"),
    COMMON_OPERATE_SUCCESSFULLY("{0}成功", "HCSIErrInfoEnum_CalTask_3"),
    COMMON_OPERATE_FAILED("{0}失败", "HCSIErrInfoEnum_CalTask_4"),
    /**
     * {0} appears twice, so one argument fills both places; getErrInfo(100) puts 100 in each.
     */
    COMMON_OP_MES_MORE_THAN_MAX_SIZE("提示信息超过{0}条，只显示其中{0}条。", "HCSIErrInfoEnum_CalTask_5"),
    CAL_TASK_EXPORT_ALL_EMPTY("所选任务内，没有可导出的社保明细数据。", "HCSIErrInfoEnum_CalTask_6"),
    COMMON_EXPORT_NOTHING("没有可引出的数据。", "HCSIErrInfoEnum_Common_2"),
    COMMON_EXPORT_ALL_CONFIRM("未选择数据，是否引出全部{0}条{1}？", "HCSIErrInfoEnum_Common_3"),
    CAL_PERSON_DELETE_SELECTED_DATA("确定删除选中的{0}条社保明细吗？", "HCSIErrInfoEnum_CalPerson_0"),
    CAL_PERSON_LIST_IS_EMPTY("社保明细列表没有数据，不能引入调整数据。", "HCSIErrInfoEnum_CalPerson_1"),
    CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR("没有可调整的社保明细（已计算且未审核），不能引入调整数据。", "HCSIErrInfoEnum_CalPerson_2"),
    CLEAR_ADJUST_DATA("请选择要调整的社保明细。", "HCSIErrInfoEnum_Adjust_0"),
    ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG("一次最多调整1000条社保明细，请减少所选数据。", "HCSIErrInfoEnum_Adjust_1"),
    ADJUST_DATA_STATUS_ERROR("所选社保明细没有可调整的数据（已计算且未审核）。", "HCSIErrInfoEnum_Adjust_2");

    private final String text;
    private final String resId;

    /**
     * text is only the default wording handed to ResManager together with resId; neither is
     * changed after construction.
     */
    HCSIErrInfoEnum(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    /**
     * The lookup runs on every call and nothing is cached. A message without placeholders needs no
     * arguments, while CAL_LAUNCH_TASK_AUDITED takes three, matched by position.
     */
    public String getErrInfo(Object... args) {
        return ResManager.loadKDString(text, resId, "sit-hcsi-business", args);
    }

    /**
     * Hands the same varargs array to getErrInfo, so the arguments keep their positions and the
     * result is identical.
     */
    public String getInfo(Object... args) {
        return getErrInfo(args);
    }
}
