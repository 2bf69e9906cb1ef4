/*
 * Base list plugin for social insurance calculation that wraps network-controlled operations on
 * hcsi_sinsurtask records in mutex locks. beforeDoOperation works out which task ids an operation
 * touches from the current list form and tries to lock each one. It drops the tasks already locked
 * by another controlled operation and cancels the operation when none remain. It then stores the
 * lock errors and the locked ids as Base64 option variables. afterDoOperation releases those
 * locks, for operations run directly on the page, and merges the stored lock errors into the
 * operation result. The helper methods let subclasses check push rights, write operation logs, and
 * prepare the shared app cache and pages used by the calculation waiting and progress screens.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * 社保计算列表页面基类
 *
 */
public abstract class AbstractCalOperationList extends SITDataBaseList implements SITBaseConstants, SITEntityConstants {

    /**
     * Option variable that holds the Base64-serialized list of lock failure messages;
     * beforeDoOperation writes it and afterDoOperation reads it back.
     */
    public static final String OP_LOCK_ERROR = "opLockError";
    /**
     * Option variable that holds the Base64-serialized ids of the tasks that were locked;
     * releaseMutexLock reads it to know which tasks to unlock.
     */
    public static final String TASK_IDS = "taskIds";
    /**
     * Option variable a caller fills with the serialized task ids to operate on, used when the
     * operation comes from a form other than the two task lists.
     */
    public static final String TO_OP_TASK_IDS = "toOpTaskIds";
    /**
     * Set to "1" on the option whenever the operation key is a network-controlled one.
     */
    public static final String IS_MUTEX_OP = "isMutexOp";
    /**
     * Only operation keys returned by getNetCtrlOpKeys take locks. For any other key, the empty
     * message and id lists are still stored and recordMutexInfo still runs, so later reads of the
     * option variables find serialized data.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        final String operateKey = formOperate.getOperateKey();
        final String formId = ((IListView) getView()).getBillFormId();
        List<Long> taskIds = new ArrayList<>(10);
        List<String> msg = new ArrayList<>(10);

        if (getNetCtrlOpKeys().contains(operateKey)) {
            // 不进行插件逻辑校验
            formOperate.getOption().setVariableValue("ignoreValidation", Boolean.TRUE.toString());

            Map<Long, String> result = new HashMap<>(16);
            int totalNum = 0;
            // On the calculation person list, the single task id comes from the page's custom
            // parameter, so totalNum is 1 and a single failure is shown as a plain notification.
            if ("hcsi_calperson".equals(formId)) {
                // 如果是从计算人员列表过来的
                Long taskId = getView().getFormShowParameter().getCustomParam("taskId");
                taskIds.add(taskId);

                // 判断批量操作是否已完成
                boolean isBatchOpCompleted = SocialInsuranceCalHelper.isBatchOpCompleted(option);
                // When isBatchOpCompleted reports true, no lock is taken and totalNum stays 0, but
                // the task id is still kept in the stored id list.
                if (!isBatchOpCompleted) {
                    // 未完成时添加互斥锁
                    result = addSocialTaskMutexLock(taskIds, operateKey, false);
                    totalNum = 1;
                }
            } else if ("hcsi_sinsurtask".equals(formId)) {
                // 如果是从社保计算列表页过来的
                final ListSelectedRowCollection listSelectedData = getSelectedRows();

                // 若未选中则不做处理
                if (listSelectedData.isEmpty()) {
                    // Returning here also skips storing the option variables and calling
                    // recordMutexInfo.
                    return;
                }

                taskIds = listSelectedData.stream()
                        .map(data -> (Long) data.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                totalNum = taskIds.size();
                // addSocialTaskMutexLock removes every task it could not lock from taskIds, so
                // after this call the list holds only locked ids. For example, selecting 3 tasks
                // where one is held by another controlled operation leaves 2 ids and one message.
                result = addSocialTaskMutexLock(taskIds, operateKey, true);

                // 只保留加锁成功的任务
                Set<Long> idSet = new HashSet<>(taskIds);
                // The selected rows are pruned to match, so the operation itself runs only on the
                // tasks this page holds locks for.
                listSelectedData.removeIf(row -> !idSet.contains(row.getPrimaryKeyValue()));
                formOperate.setListSelectedData(listSelectedData);
            } else {
                // 从操作参数中获取待操作的任务id
                List<Long> curOpTaskIds = SerializationUtils.deSerializeFromBase64(
                        option.getVariableValue(TO_OP_TASK_IDS));

                // The ids are copied into taskIds so the lock call can remove failures without
                // altering the deserialized list, which keeps totalNum at the original count.
                taskIds.addAll(curOpTaskIds);
                result = addSocialTaskMutexLock(taskIds, operateKey, false);
                totalNum = curOpTaskIds.size();
            }
            // 记录加锁失败的错误信息
            msg = result.entrySet().stream()
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toCollection(() -> new ArrayList<>(10)));

            // An empty list means every task failed to lock or none were given, so the operation
            // is cancelled and the failures are reported with a success count of 0.
            if (CollectionUtils.isEmpty(taskIds)) {
                // 没有任务加锁成功，返回弹出提示
                args.setCancel(true);
                showErrorMsg(msg, totalNum, 0, formOperate.getOperateName().getLocaleValue());
            }

            //设置互斥操作标志
            option.setVariableValue(IS_MUTEX_OP,"1");
        }

        // 保存提示信息、加锁成功的任务id
        option.setVariableValue(OP_LOCK_ERROR, SerializationUtils.serializeToBase64(msg));
        // These variables are stored for every operation key, so releaseMutexLock and
        // afterDoOperation can read them back after the operation runs.
        option.setVariableValue(TASK_IDS, SerializationUtils.serializeToBase64(taskIds));

        //记录互斥信息
        recordMutexInfo(option, taskIds);
    }

    /**
     * Controlled operations release their locks here first. The stored lock messages and the
     * result's error or validation messages are then combined and, if any exist, shown through
     * showErrorMsg instead of the platform's own message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = args.getOperateKey();

        // 页面直接执行的互斥操作，自行释放锁
        if (getNetCtrlOpKeys().contains(operateKey)) {
            // 释放互斥锁
            releaseMutexLock(formOperate);
            // A task list operation without a selection took no lock and stored nothing.
            if (StringUtils.isEmpty(formOperate.getOption().getVariableValue(OP_LOCK_ERROR))) {
                return;
            }
        }

        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }

        OperateOption option = formOperate.getOption();
        List<String> msg = SerializationUtils.deSerializeFromBase64(option.getVariableValue(OP_LOCK_ERROR));
        // Tasks refused a lock were dropped from the operation, so they count in the total as failed.
        int totalNum = operationResult.getBillCount() + msg.size();
        // The result counts as successful only if the operation succeeded and no lock failures
        // were recorded.
        operationResult.setSuccess(operationResult.isSuccess() && msg.isEmpty());

        // 记录错误信息
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorInfoList) {
            msg.add(info.getMessage());
        }

        // 获取成功数量
        int successNum = operationResult.getSuccessPkIds().size();

        // 如果没有错误，直接返回
        if (msg.isEmpty()) {
            return;
        }

        // 根据错误信息展示提醒
        operationResult.setShowMessage(false);
        // The total comes from the result's bill count and the lock failures, and the success count
        // from its successful primary keys; these give the total, succeeded and failed figures.
        showErrorMsg(msg, totalNum, successNum,
                formOperate.getOperateName().getLocaleValue());
    }

    /**
     * 为指定的社保任务单据添加互斥锁
     */
    protected Map<Long, String> addSocialTaskMutexLock(List<Long> taskIdList, String opKey, boolean isTaskForm) {
        // Returns a map of task id to error message for the tasks that could not be locked, and
        // removes those ids from taskIdList in place, so the caller's list must be modifiable.
        Map<Long, String> result = new HashMap<>(16);
        // Task numbers are fetched once for all ids, so the list-page message can name each locked
        // task.
        Map<Long, String> idNumberMap = queryInsuranceTaskById(taskIdList);
        Set<String> allLockKeys = getNetCtrlOpKeys();
        for (Iterator<Long> iterator = taskIdList.iterator(); iterator.hasNext(); ) {
            Long taskId = iterator.next();
            if (allLockKeys.contains(opKey)) {
                BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.require("hcsi_sinsurtask",
                        String.valueOf(taskId), opKey);
                // A task counts as failed only when the lock is refused and the current holder's
                // operation is itself a controlled one. A null result, or a refusal held by
                // another operation, leaves the task in the list.
                if (lockInfo != null && !lockInfo.isSuccess() && allLockKeys.contains(lockInfo.getData().getOpKey())) {
                    String lockedOpName = getOperateName(lockInfo.getData().getOpKey());
                    String currOpName = getOperateName(opKey);
                    //如果从列表过来，报不同的错误，用来区分是单个操作还是批量操作
                    String errorMessage = isTaskForm ? HCSIErrInfoEnum.CAL_TASK_LOCKED.getErrInfo(
                            idNumberMap.get(taskId), lockedOpName, currOpName) :
                            HCSIErrInfoEnum.CAL_PERSON_TASK_LOCKED.getErrInfo(lockedOpName, currOpName);
                    result.put(taskId, errorMessage);
                    iterator.remove();
                }
            }
        }
        return result;
    }

    /**
     * 释放指定的社保任务单据的互斥锁
     */
    protected boolean releaseSocialTaskMutexLock(List<Long> taskIdList, String opKey) {
        // Every task is released even after an earlier failure, because the release call runs
        // before the flag is combined; the method returns true only when all releases succeed.
        boolean isRelease = true;
        for (Long taskId : taskIdList) {
            BaseResult<MutexLockInfo> baseResult = MutexServiceHelper.release("hcsi_sinsurtask",
                    String.valueOf(taskId),
                    opKey);
            isRelease = baseResult.isSuccess() && isRelease;
        }
        return isRelease;
    }

    /**
     * 释放之前加的互斥锁
     */
    protected void releaseMutexLock(FormOperate formOperate) {
        // Does nothing for a null operation or when no locked ids were stored; otherwise it
        // releases the stored ids under the operation's own key.
        if (formOperate == null) {
            return;
        }
        OperateOption option = formOperate.getOption();
        String taskIdStr = option.getVariableValue(TASK_IDS);
        if (StringUtils.isEmpty(taskIdStr)) {
            return;
        }
        List<Long> taskIds = SerializationUtils.deSerializeFromBase64(taskIdStr);
        releaseSocialTaskMutexLock(taskIds, formOperate.getOperateKey());
    }

    /**
     * 校验推送权限
     */
    protected boolean checkPushDataFunctionRight(List<Long> taskIds) {
        // Returns true when the user lacks the push permission, after showing an error and
        // releasing the donothing_push locks on the given tasks; false means the caller may go on.
        if (!SITPermissionServiceHelper.hasPerm(
        getCheckRightAppId("2AXKDRPJUQ77"),
                "hcsi_pushstart",
                "47150e89000000ac")) {
            getView().showErrorNotification(HCSIErrInfoEnum.CAL_TASK_NOT_HAVE_PUSH_DATA_FUNCTION_RIGHT.getErrInfo());
            releaseSocialTaskMutexLock(taskIds, "donothing_push");
            return true;
        }
        return false;
    }

    /**
     * 此处展示提示信息逻辑是“共{总数量}条数据，{操作}成功{成功数量}条，失败{失败数量}条”。
     */
    private void showErrorMsg(List<String> msg, int totalNum, int successNum, String opName) {
        // 只存在一条数据且有报错页面直接弹框
        if (totalNum == 1 && msg.size() == 1) {
            // A single record with a single message is shown as a plain notification rather than a
            // result page.
            getView().showErrorNotification(msg.get(0));
            return;
        }

        // 批量操作的话弹出错误信息展示页面
        String format = ResManager.loadKDString("共{0}条数据，{1}成功{2}条，失败{3}条", "AbstractCalOperationList_2",
                "sit-hcsi-formplugin");
        // For example, 5 records with 3 successes give a title reporting 5 in total, 3 succeeded
        // and 2 failed.
        String title = MessageFormat.format(format, totalNum, opName, successNum, totalNum - successNum);

        getView().showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, msg));
    }

    /**
     * Builds a map of task id to task number for the given ids, read from hcsi_sinsurtask.
     */
    private static Map<Long, String> queryInsuranceTaskById(List<Long> taskIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        QFilter filter = new QFilter("id", "in", taskIdList);
        DynamicObjectCollection collection = helper.queryOriginalCollection("id,number", new QFilter[]{filter});
        return collection.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("number")));
    }

    /**
     * 根据操作枚举记录成功的操作日志
     */
    protected void recordSuccessfulOpLog(SocialOperationEnum opEnum) {
        // Log entries use the current list's bill form id and the enum's operation name, both as
        // the operation and inside the message.
        SITLogServiceHelper.addLog("hcsi",
                ((IListView) getView()).getBillFormId(),
                opEnum.getOperationName(),
                HCSIErrInfoEnum.COMMON_OPERATE_SUCCESSFULLY.getErrInfo(opEnum.getOperationName()));
    }

    /**
     * 根据操作枚举记录失败的操作日志
     */
    protected void recordFailedOpLog(SocialOperationEnum opEnum) {
        SITLogServiceHelper.addLog("hcsi",
                ((IListView) getView()).getBillFormId(),
                opEnum.getOperationName(),
                HCSIErrInfoEnum.COMMON_OPERATE_FAILED.getErrInfo(opEnum.getOperationName()));
    }

    /**
     * Fills the app cache entry keyed by "socialCalParam_" plus the UUID with the total count,
     * zeroed success and failure counters, and this page's id, so other pages given the same UUID
     * can find them.
     */
    protected void initWaitCheckPageCache(String cacheUUID, int totalCount) {
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("totalCount", totalCount);
        // 初始化成功数量、失败数量
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
        appCache.put("pageId", this.getView().getPageId());
    }

    /**
     * Opens hcsi_calcheckwait as a modal page with the UUID as a custom parameter; its close
     * callback uses the form id as the action id, which subclasses can match in their close
     * handler.
     */
    protected void openCalCheckWaitPage(String cacheUUID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_calcheckwait");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_calcheckwait"));
        showParameter.setCustomParam("cacheUUID", cacheUUID);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads calType and calTaskIdList from the same cache entry. With no tasks to dispatch, it
     * shows a summary message under an operation name chosen from calType: donothing_launchcal for
     * "2", person recalculation on hcsi_calperson for "5", and donothing_updatecal otherwise. With
     * tasks, it opens the calculation progress form, with isAdd true only for calType "2".
     */
    protected void showMessageAndCalProgress(String cacheUUID) {
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        String calType = appCache.get("calType", String.class);
        boolean isAdd = "2".equals(calType);
        // 获取需要下发任务id集合
        List<Long> calTaskIdList = appCache.get("calTaskIdList", List.class);
        if (CollectionUtils.isEmpty(calTaskIdList)) {
            // 没有需要下发的任务，直接展示提示信息
            String entityNumber = "hcsi_sinsurtask";
            String opKey = "donothing_updatecal";
            if ("2".equals(calType)) {
                opKey = "donothing_launchcal";
            } else if ("5".equals(calType)) {
                entityNumber = "hcsi_calperson";
                opKey = SocialOperationEnum.OP_CAL_PERSON_RECAL.getOperationKey();
            }
            String operateName = MutexServiceHelper.getOperateName(entityNumber, opKey);
            new SinSurCalLaunchMsgHelper().showMessage(cacheUUID, operateName, operateName, this.getView());
        } else {
            FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLoadingCalProgressForm(cacheUUID, isAdd);
            CalStepHelper.setPageDrawer(this.getView(), formShowParameter);
            this.getView().showForm(formShowParameter);
        }
    }

    protected String getOperateName(String opKey) {
        return MutexServiceHelper.getOperateName("hcsi_sinsurtask", opKey);
    }

    /**
     * 记录一些操作锁的信息
     *
     * @param option 操作对象
     */
    protected void recordMutexInfo(OperateOption option, Collection<Long> taskIds) {
        // 由操作服务直接释放锁
        option.setVariableValue("NeedReleaseMutex",Boolean.TRUE.toString());
        // The entity number and the ids together tell the operation service which locks to
        // release; beforeDoOperation passes the locked task ids here.
        option.setVariableValue("MutexEntityNumber","hcsi_sinsurtask");
        option.setVariableValue("MutexEntityPKIds",
            SerializationUtils.serializeToBase64(taskIds));
    }

    /**
     *  获取所有互斥锁的操作集合
     */
    protected Set<String> getNetCtrlOpKeys() {
        // This set decides which operation keys take and release locks throughout this class.
        return MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_sinsurtask");
    }
}
