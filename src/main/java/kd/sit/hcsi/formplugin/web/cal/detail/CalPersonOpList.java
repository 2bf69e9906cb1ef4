/*
 * Handles the operation buttons of a list of calculation-detail rows tied to one task, whose id
 * arrives as the "taskId" custom parameter of the list's show parameter. beforeDoOperation
 * intercepts operate keys and cancels most of them. It then opens adjust, report, push,
 * display-scheme, recheck or export pages instead, while delete, audit and unaudit go to
 * SITOpBatchExecutePlugin. Child pages report back through closedCallBack, keyed by the same
 * action ids that were given to each CloseCallBack. Confirm dialogs re-run their operation with an
 * option variable that the next beforeDoOperation pass detects. Every early exit hands the task id
 * and operate key to releaseSocialTaskMutexLock, and pageRelease does the same.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalPersonCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.dto.AdjustDataDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.caladjust.helper.AdjustDataHelper;
import kd.sit.hcsi.business.caladjust.service.AdjustDataService;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.formplugin.web.SITOpBatchExecutePlugin;

/**
 * @description 社保算薪明细列表
 */
public final class CalPersonOpList extends AbstractCalOperationList {
    private static final Log log = LogFactory.getLog(CalPersonOpList.class);
    /**
     * Operate key for switching the display scheme. It is also the close-callback action id of the
     * scheme picker, so beforeDoOperation and closedCallBack both branch on this constant.
     */
    private static final String CHANGE_DISPLAYSCHEMA = "donothing_changedisplaysch";

    /**
     * Dispatches on the operate key. Branches that open a page themselves call setCancel(true), so
     * the platform does not also run the operation. detailIds come from the selected list rows,
     * and taskIds is decoded from the Base64 "taskIds" option variable.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        IFormView view = this.getView();
        List<Long> detailIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate.getListSelectedData());
        List<Long> taskIds = SerializationUtils.deSerializeFromBase64(formOperate.getOption().getVariableValue("taskIds"));
        // When the option marks a mutex operation ("isMutexOp" equal to "1") but carries no task
        // ids, every check below is skipped and the operation runs as it is. The default "0" keeps
        // a missing flag from ever taking this return.
        String isMutexOp = formOperate.getOption().getVariableValue("isMutexOp", "0");
        if("1".equals(isMutexOp) && CollectionUtils.isEmpty(taskIds)){
            return;
        }

        switch (operateKey){
            // Cancels the platform operation and opens the adjust page instead. All checks,
            // failure logging and lock handling for this key live in adjustDataInViewPage.
            case "donothing_adjustdetail":
                args.setCancel(true);
                adjustDataInViewPage(args,operateKey);
                break;
            case "donothing_viewadjust":
                args.setCancel(true);
                viewAdjustedData();
                break;
            case "donothing_viewadjustdata":
                args.setCancel(true);
                // Builds and caches the item map under this page id before the view page opens.
                // openViewAdjustData passes the same page id on as "personPageId".
                AdjustDataHelper.assembleAndCacheItemMap(getCalTaskId(), getView().getPageId());
                this.openViewAdjustData();
                break;
            case "import_adjustdata":
                // Import may run only when couldAdjustData finds rows. Otherwise it is cancelled
                // here, and couldAdjustData has already released the lock, shown the tip and
                // logged the failure.
                if(!couldAdjustData()){
                    args.setCancel(true);
                }
                break;
            case "export_adjustdata":
                QFilter filter;
                // With no rows selected, the export covers every detail of the current task; with
                // a selection, it covers only those ids. In both cases the adjust filter for this
                // operate key is added before checking that at least one matching row exists.
                if(detailIds.isEmpty()){
                    filter = new QFilter("sinsurtask.id", "=",getCalTaskId());
                }else{
                    filter = new QFilter("id","in",detailIds);
                }
                filter.and( AdjustDataHelper.getAdjustFilter(operateKey));
                boolean existedAdjustData = HRBaseServiceHelper.create("hcsi_calperson").isExists(filter);

                if(!existedAdjustData){
                    args.setCancel(true);
                    this.getView().showTipNotification(HCSIErrInfoEnum.COMMON_EXPORT_NOTHING.getErrInfo());
                    return;
                }
                // Stores the row count under "export_adjustdatabillNum" in the page cache.
                // getBillNum replaces a zero count (nothing selected) with the full list count
                // when the list's export-all option is on; for example, no selection with 250
                // listed rows stores "250".
                int billNum = this.getBillNum(detailIds.size());
                this.getPageCache().put("export_adjustdatabillNum",String.valueOf(billNum));
                break;
            case "donothing_exportdetail":
                args.setCancel(true);
                exportSocialDetail(args);
                break;
            case "donothing_delete":
                // The confirmed second pass carries a "donothing_delete" option variable, set by
                // reInvokeOperation, and its mere presence sends the operation to the batch
                // plugin. The first pass only asks for confirmation with the selected count,
                // cancels itself and releases the task lock.
                if (formOperate.getOption().tryGetVariableValue("donothing_delete", new RefObject<>())) {
                    SITOpBatchExecutePlugin.invokeBatchOp(args);
                    return;
                }
                this.getView().showConfirm(HCSIErrInfoEnum.CAL_PERSON_DELETE_SELECTED_DATA.getErrInfo(detailIds.size()),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("donothing_delete"));
                args.setCancel(true);
                this.releaseSocialTaskMutexLock(taskIds, "donothing_delete");
                break;
            case "donothing_audit":
            case "donothing_unaudit":
                // Audit and unaudit are refused when checkTaskIfShotDown reports true for the
                // tasks; the lock for this key is then released and the operation cancelled.
                // Otherwise the operation goes to the batch plugin.
                boolean shutDown = new SocialInsuranceCalService().checkTaskIfShotDown(view, taskIds,
                        formOperate.getOperateName().getLocaleValue());
                if(shutDown) {
                    args.setCancel(true);
                    this.releaseSocialTaskMutexLock(taskIds, operateKey);
                    return;
                }
                SITOpBatchExecutePlugin.invokeBatchOp(args);
                break;
            case "donothing_viewcalreport":
                args.setCancel(true);
                SocialInsuranceCalHelper.viewCalReport(view);
                break;
            case "donothing_push":
                args.setCancel(true);
                // A true result from checkPushDataFunctionRight ends the push here, with the
                // operation already cancelled above.
                if (checkPushDataFunctionRight(taskIds)) {
                    return;
                }
                List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(this.getSelectedRows());
                List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
                // checkPushedCalPersonDys fills couldPushPersonDys with the rows that pass and
                // returns their error texts under "errInfo" in its data. If any row can be pushed,
                // a push-start form opens carrying this task id as JSON, and the push itself runs
                // later in closedCallBack under "hcsi_pushstart".
                ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, "1", couldPushPersonDys,
                        "hcsi_calperson");
                List<String> errorList = (List<String>)((JSONObject)apiResult.getData()).get("errInfo");
                if (!couldPushPersonDys.isEmpty()) {
                    FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(ids);
                    pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
                    pushStartForm.setCustomParam("taskIds", JSON
                            .toJSONString(Collections.singletonList(getCalTaskId())));
                    CalStepHelper.setPageDrawer(this.getView(), pushStartForm);
                    this.getView().showForm(pushStartForm);
                } else {
                    // Nothing can be pushed, so the lock is released at once. A single selected
                    // row shows its own error; several rows show the summary page. For example, 3
                    // selected rows with 3 errors give the counts 3, 0 and 3.
                    this.releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
                    if (ids.size() == 1 && !errorList.isEmpty()) {
                        this.getView().showErrorNotification(errorList.get(0));
                    } else {
                        this.showPushResultPage("1", ids, errorList, couldPushPersonDys.size());
                    }
                }
                ((IListView)this.getView()).refresh();
                break;
            case "donothing_unpush":
                args.setCancel(true);
                // Unpush has no start form: doPush runs at once with type "2" and no withhold
                // type, date or payroll group.
                this.doPush("2", operateKey, null, null, null);
                ((IListView)this.getView()).refresh();
                break;
            case CHANGE_DISPLAYSCHEMA:
                // Not cancelled here; changeDisplaySchema calls setCancel itself, and only on its
                // failure paths.
                changeDisplaySchema(args);
                break;
            case "donothing_calpersonrecal":
                args.setCancel(true);
                // The recheck runs only when a task id exists. A random key links the background
                // thread to the wait page: the cache is prepared by initWaitCheckPageCache with
                // that key and 100, and the thread runs once on the named pool while the wait page
                // is open. Only the first task id is passed to the thread, together with the
                // selected detail ids.
                if (!CollectionUtils.isEmpty(taskIds)) {
                        String cacheUUID = UUID.randomUUID().toString();
                        initWaitCheckPageCache(cacheUUID, 100);
                        SocialInsuranceCalPersonCheckThread thread = new SocialInsuranceCalPersonCheckThread(cacheUUID, taskIds.get(0), detailIds, RequestContext.get());
                        ThreadPools.executeOnce("sit-socialupdatecalpersoncheck", thread);
                        // closedCallBack under "hcsi_calcheckwait" receives this same cacheUUID
                        // back from the wait page.
                        openCalCheckWaitPage(cacheUUID);
                }
                break;
            default:break;
        }
    }

    /**
     * Opens the adjust-record list in a new main tab, filtered to the current task, and passes the
     * task id as a custom parameter.
     */
    private void viewAdjustedData(){
        ListShowParameter listShowParameter = new ListShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        Long taskId = this.getCalTaskId();
        // getCalTaskId never returns null, so equals is safe here. For task 0 the list gets a
        // filter comparing 1 with 1 by "!=", so no row matches instead of every row.
        if(!taskId.equals(0L)){
            QFilter filter = new QFilter("sinsurtask.id","=" ,taskId);
            qFilters.add(filter);
        }else{
            qFilters.add(new QFilter("1","!=" ,1));
        }
        listShowParameter.setCustomParam("taskId",taskId);
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_sinsuradjrec");
        CalStepHelper.setPageDrawer(getView(),listShowParameter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 打开明细调整页面
     * @param args 事件对象BeforeDoOperationEventArgs
     */
    private void adjustDataInViewPage(BeforeDoOperationEventArgs args,String operateKey) {
        // Collects the primary keys of the selected rows. A null selection and an empty selection
        // both give an empty list.
        List<Object> selectCalPersonIds = Optional.ofNullable(args.getListSelectedData())
                .filter(lsd -> !CollectionUtils.isEmpty(lsd))
                .map(selectedRows -> selectedRows.stream()
                        .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);

        // Each of the three refusals below releases the task lock under "donothing_adjustdetail",
        // records a failed OP_ADJUSTDETAIL log and shows a tip.
        if (selectCalPersonIds.isEmpty()) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_adjustdetail");
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            this.getView().showTipNotification(HCSIErrInfoEnum.CLEAR_ADJUST_DATA.getErrInfo());
            return;
        }

        // Keeps only the rows the user may adjust. More than 1000 of them are refused: 1001
        // authorized rows stop here, while exactly 1000 go on.
        List<Object> authorizedPersonIdList = AdjustDataHelper
                .getCalPersonIdsWithAdjustAuthor(selectCalPersonIds, operateKey);
        if (authorizedPersonIdList.size() > 1000) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_adjustdetail");
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            this.getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_SELECTED_CAL_PERSON_TO_BIG.getErrInfo());
            return;
        }

        AdjustDataDTO adjustDataDTO =
                AdjustDataService.getAdjustDataDTOByCalPerson(authorizedPersonIdList, this.getCalTaskId(), false);
        // Either an empty set of found details or an empty map of dynamic fields means there is
        // nothing to edit.
        if (adjustDataDTO.getSearchedCalPersonIdLinkedSet().isEmpty() ||
                adjustDataDTO.getDynamicFieldIdAndAttrMap().isEmpty()) {
            this.releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_adjustdetail");
            this.getView().showTipNotification(HCSIErrInfoEnum.ADJUST_DATA_STATUS_ERROR.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
            return;
        }

        // On success the lock stays held. It is released when the adjust page closes
        // (closedCallBack "hcsi_sinsurresultadj") or when this page is released.
        AdjustDataHelper.assembleAndCacheItemMap(this.getCalTaskId(), this.getView().getPageId());

        // The DTO goes to the modal as a Base64 string under a key made of "hcsi_sinsurresultadj"
        // plus this list's page id, together with the authorized id list.
        String adjustDataDTOStr = SerializationUtils.serializeToBase64(adjustDataDTO);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("hcsi_sinsurresultadj" + this.getView().getPageId(), adjustDataDTOStr);
        showParameter.setCustomParam("personIdList", authorizedPersonIdList);
        showParameter.setFormId("hcsi_sinsurresultadj");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_sinsurresultadj"));

        this.getView().showForm(showParameter);
        // The success log is written only after the modal has been requested.
        this.recordSuccessfulOpLog(SocialOperationEnum.OP_ADJUSTDETAIL);
    }

    /**
     * Returns the selected count unchanged when it is positive. For zero, it uses the full list
     * count only if the user option asks to export the whole list; otherwise the result stays 0. A
     * missing ListUserOption is replaced by a new default one, whose flag then decides.
     */
    private int getBillNum(int billNum) {
        if (billNum == 0) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            ListUserOption listOption = formShowParameter.getListUserOption();
            if (listOption == null) {
                listOption = new ListUserOption();
            }
            if (listOption.isDefaultExportListAll()) {
                FormConfig config = this.getView().getFormShowParameter().getFormConfig();
                BillList billList = (BillList) this.getControl("billlistap");
                // For a "list" model, the count is read from the list model after
                // queryBillDataCount has run. Otherwise the value returned by queryBillDataCount
                // is used directly.
                if ("list".equalsIgnoreCase(config.getModelType())) {
                    billList.queryBillDataCount();
                    billNum = billList.getListModel().getRealCount();
                } else {
                    billNum = billList.queryBillDataCount();
                }
            }
        }
        return billNum;
    }

    private void openViewAdjustData(){
        FormShowParameter showParameter = new FormShowParameter();
        Long taskId = this.getCalTaskId();
        // The page id joins a fixed prefix, this page id and the task id, so every click for the
        // same list and task uses the same page id.
        showParameter.setPageId("viewadjustdata"+ this.getView().getPageId()+taskId);
        showParameter.setFormId("hcsi_viewadjustdata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 将上面生成的缓存key传递到展示页面，目的是查询每个字段需要修复数据的缓存中的具体内容
        showParameter.setCustomParam("personPageId",  this.getView().getPageId());
        showParameter.setCustomParam("taskId", taskId);
        CalStepHelper.setPageDrawer(getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private Long getCalTaskId(){
        // Normalizes the "taskId" custom parameter: both null and 0 become 0L, so callers can
        // compare with 0L without a null check. A parameter stored as a type other than Long makes
        // this cast throw.
        Long taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId == null || Long.valueOf(0).equals(taskId)){
            return 0L;
        }
        return taskId;
    }

    private List<Long> getOpCalTaskIds() {
        // Wraps the current task id in a mutable ArrayList, unlike the immutable singletonList
        // used by the other lock calls.
        return new ArrayList<>(Collections.singletonList(getCalTaskId()));
    }

    /**
     * Runs after the platform operation, including the batch operations that beforeDoOperation let
     * through.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        Optional<Boolean> hasSuccessPkIds;

        switch (args.getOperateKey()) {
            case "donothing_delete":
            case "donothing_audit":
            case "donothing_unaudit":
                // Releases the lock using the operation source, and refreshes the list only when
                // the operation succeeded for at least one id.
                this.releaseMutexLock((FormOperate)args.getSource());
                hasSuccessPkIds =
                        Optional.ofNullable(args.getOperationResult()).map(AbstractOperationResult::getSuccessPkIds)
                                .map((pkIds) -> {
                                    return !SITListUtil.isEmpty(pkIds);
                                });
                hasSuccessPkIds.filter(Boolean::booleanValue).ifPresent(key -> {
                        this.getView().invokeOperation("refresh");
                });
                break;
            case "donothing_viewpushlog":
                // The push-log list opens unless a result exists and reports failure; a null
                // result still opens it.
                if(operationResult != null && !operationResult.isSuccess()){
                    return;
                }
                ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
                CalStepHelper.setPageDrawer(getView(), pushLogListForm);
                this.getView().showForm(pushLogListForm);
                break;
            default:break;
        }
    }

    /**
     * Both confirmation dialogs share reInvokeOperation, which re-runs the operation named by the
     * callback id. A fresh OperateOption is created for each callback, so no earlier variables
     * carry over.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        OperateOption option = OperateOption.create();
        switch(callBackId){
            case "donothing_delete":
                reInvokeOperation(event, option);
                break;
            case "donothing_exportdetail":
                reInvokeOperation(event, option);
                break;
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list control is fetched up front but used only by the adjust-page branch.
        BillList billlist = (BillList)this.getView().getControl("billlistap");
        switch(closedCallBackEvent.getActionId()) {
            case "hcsi_sinsurresultadj":
                // Closing the adjust page releases the lock held since adjustDataInViewPage and
                // refreshes the list.
                this.releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_adjustdetail");
                billlist.refresh();
                break;
            case "hcsi_pushstart":
                // The push-start form returns a withhold date, withhold type and payroll group. A
                // missing, empty or "0" group passes null and "123" gives 123L, while non-numeric
                // text is logged and rethrown as KDBizException. Without return data, no push
                // happens and the push lock is released.
                Map<String, String> returnData = (Map<String, String>)closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String withholddate = returnData.get("withholddate");
                    String withholdtype = returnData.get("withholdtype");
                    Long payrollgroup = null;
                    if (HRStringUtils.isNotEmpty(returnData.get("payrollgroup")) && !"0".equals(returnData.get("payrollgroup"))) {
                        try {
                            payrollgroup = Long.parseLong(returnData.get("payrollgroup"));
                        } catch (Exception exc) {
                            log.error("CalPersonOpList.closedCallBack: ", exc);
                            throw new KDBizException(exc, new ErrorCode("", exc.toString()), new Object[0]);
                        }
                    }
                    this.doPush("1", "donothing_push", withholdtype, withholddate, payrollgroup);
                } else {
                    this.releaseSocialTaskMutexLock(getOpCalTaskIds(), "donothing_push");
                }
                break;
            case CHANGE_DISPLAYSCHEMA:
                // The scheme picker returns its selected rows; reloadPage does nothing when they
                // are null or empty.
                reloadPage((ListSelectedRowCollection)closedCallBackEvent.getReturnData());
                break;
            case "hcsi_calcheckwait":
                // The wait page hands back the cacheUUID created in beforeDoOperation so the check
                // results can be shown. The list refreshes even when no data came back.
                Map<String, String> waitReturnData = (Map<String, String>)closedCallBackEvent.getReturnData();
                if (waitReturnData != null) {
                    String cacheUUID = waitReturnData.get("cacheUUID");
                    this.showMessageAndCalProgress(cacheUUID);
                }
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    public void pageRelease(EventObject event) {
        // Releases the lock under "donothing_adjustdetail" whenever this page is released,
        // whichever operation ran last.
        this.releaseSocialTaskMutexLock(Collections.singletonList(getCalTaskId()), "donothing_adjustdetail");
    }

    private void reloadPage(ListSelectedRowCollection selectedRows) {
        // Only the first selected row counts, since the picker opens single-select. Its id becomes
        // the new scheme, that scheme's page cache is cleared, and the calculation table list
        // reopens in the current form with it.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            // The primary key may arrive in another numeric type, so it is converted to Long
            // rather than cast.
            Long displaySchId = ObjectConverter.convert(selectedRows.get(0).getPrimaryKeyValue(), Long.class, false);
            ListShowParameter showParameter = SocialInsuranceCalHelper.getCalTableListForm(this.getCalTaskId(), displaySchId,
                    ShowType.InCurrentForm);
            SITPageCache pageCache = new SITPageCache(this.getView());
            DisplaySchemeService.clearPageCache(pageCache, displaySchId);
            CalStepHelper.setPageDrawer(this.getView(), showParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * @Description: 切换显示方案事件
     * @param args
     * @return: void
     */
    private void changeDisplaySchema(BeforeDoOperationEventArgs args) {
        Long taskId = getCalTaskId();

        // 获取算薪任务的参保单位,若获取不到参保单位,说明当前算薪任务已被删除
        DynamicObject taskObj = DisplaySchemeService.getSinsurTask(taskId);
        if (taskObj == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("当前社保计算任务已被删除。", "CalPersonOpList_15",
                    "sit-hcsi-formplugin"));
            return;
        }

        // 根据任务的参保单位,查询对应的显示方案
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        // Only schemes with status "C" and enable "1" count, and the same filter later limits what
        // the picker lists.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        int count = DisplaySchemeService.count(filter);

        // 若当前参保单位未配置显示方案,提示不能切换显示方案
        if(count == 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前参保单位未配置显示方案，请配置完成后重新操作。",
                    "CalPersonOpList_2", "sit-hcsi-formplugin"));
            return;
        }

        // The picker is a single-select bos_listf7 lookup over hcsi_displayscheme, restricted by
        // that filter, marked with setHasRight(true) and sized 960 by 580 pixels inline.
        List<QFilter> filters = new ArrayList();
        filters.add(filter);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_displayscheme");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_DISPLAYSCHEMA));
        // Preselects the scheme the list is currently shown with, when the list has one.
        Long displaySchId = this.getView().getFormShowParameter().getCustomParam("displaySchId");
        if (displaySchId != null) {
            showParameter.setSelectedRow(displaySchId);
        }

        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Exports the detail rows of the current task with worker threads. A selection is first cut
     * down to the rows the user may see. With no selection, or on the confirmed re-run, every row
     * that matches the list's current filters is queried in the scheme's sort order. The first
     * such pass only asks for confirmation with the row count.
     */
    private void exportSocialDetail(BeforeDoOperationEventArgs args){
        List<Long> calTaskIds = new ArrayList<>(10);
        Long calTaskId = this.getCalTaskId();
        calTaskIds.add(calTaskId);
        String callBackId = "donothing_exportdetail";
        FormOperate formOperate = (FormOperate)args.getSource();
        // True only on the re-run from reInvokeOperation, which sets the "donothing_exportdetail"
        // option variable.
        boolean confirmSelectAll = formOperate.getOption().tryGetVariableValue(callBackId,new RefObject());
        List<Long> socialDetailIds = this.getSelectedRows().stream().map(data->(Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
        boolean isEmpty = CollectionUtils.isEmpty(socialDetailIds);

        Map<String,Long> socialTaskDisSchRelMap = new HashMap<>(1);
        Long displaySchId = this.getView().getFormShowParameter().getCustomParam("displaySchId");
        QFilter idFilter = new QFilter("sinsurtask", "in", calTaskIds);
        // 点击了“导出明细”,但没有选择明细，提示是否导出全部数据
        if (confirmSelectAll || isEmpty) {
            // The default order is by sinsurfilev.number. A display scheme may supply its own
            // order and extra sort fields, which are appended to the selected fields; for example,
            // a set holding one field f gives "id,f".
            String orderBy = "sinsurfilev.number asc";
            String selectFields = "id";
            if (displaySchId != null) {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
                String order = (String)resultMap.get("orderBy");
                if(SITStringUtils.isNotEmpty(order)) {
                    orderBy = order;
                }
                Set<String> orderByFieldSet = (Set<String>)resultMap.get("orderByFieldSet");
                if (orderByFieldSet != null && !orderByFieldSet.isEmpty()) {
                    selectFields = selectFields + ',' + SITListUtil.join(orderByFieldSet, ",");
                }
            }
            // Adds the list's current filters, so export-all covers the same rows the list shows.
            addCalPersonListQFilter(idFilter);
            DynamicObjectCollection calPersonDys = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(selectFields, idFilter.toArray(), orderBy);
            if (!CollectionUtils.isEmpty(calPersonDys)) {
                // First pass: show the count and stop, releasing the lock and logging a failure.
                // The confirmed re-run skips this and exports every id the query found.
                if (!confirmSelectAll) {
                    this.getView().showConfirm(HCSIErrInfoEnum.COMMON_EXPORT_ALL_CONFIRM.getErrInfo(calPersonDys.size(),
                            this.getModel().getDataEntityType().getDisplayName().getLocaleValue()),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(callBackId, this));
                    this.releaseSocialTaskMutexLock(calTaskIds, callBackId);
                    this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
                    return;
                }
                isEmpty = false;
                socialDetailIds = calPersonDys.stream().map((data) -> {
                    return data.getLong("id");
                }).collect(Collectors.toList());
            }
        }else{
            // 点击了“导出明细”,并且选择了明细，先进行权限过滤
            idFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(callBackId));
            DynamicObjectCollection calPersonDys =
                    SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection("id", idFilter.toArray());
            if (calPersonDys != null && !calPersonDys.isEmpty()) {
                Set<Long> authorizedCalPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toSet());
                // retainAll drops selected ids outside the user's rights; for example, selected
                // {1,2,3} with authorized {2,3,4} exports {2,3}. No authorized rows at all sets
                // isEmpty.
                socialDetailIds.retainAll(authorizedCalPersonIds);
                isEmpty = socialDetailIds.isEmpty();
            } else {
                isEmpty = true;
            }
        }
        // Any empty outcome above ends the export with the same release, tip and failed log.
        if (isEmpty) {
            this.releaseSocialTaskMutexLock(calTaskIds, callBackId);
            this.getView().showTipNotification(ResManager.loadKDString("权限范围内暂无数据可以导出。",
                    "SocialInsuranceTaskList_0", "sit-hcsi-formplugin"));
            this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
            return;
        }

        // Maps the task id string to the current scheme for the export task; without a scheme the
        // map stays empty.
        if (displaySchId != null) {
            socialTaskDisSchRelMap.put(String.valueOf(calTaskId),displaySchId);
        }
        // 开始多线程导出
        SocialDetailDownLoadTask exportTask = new SocialDetailDownLoadTask(calTaskIds,this.getView(),socialTaskDisSchRelMap);
        exportTask.addData(String.valueOf(calTaskId),100,socialDetailIds,1);
        // Runs the export on the prepare and handle-data thread pools. Only a failed batch leads
        // to a message here; success shows nothing from this method.
        BatchResult<Map<String, Object>> exportResult = MultiThreadTaskExecutor.execute(exportTask, true,
                SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        exportTask.closeTask();
        if (!exportResult.isSuccess()) {
            showErrorMsg(exportResult, ResManager.loadKDString("导出社保明细", "SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
        }

    }

    /**
     * 展示导出异常信息
     * 
     * @param result
     */
    private void showErrorMsg(BatchResult<?> result, String opString) {
        // Writes the batch message to the operation log under the given operation name and shows
        // the same message to the user as a tip.
        SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
        this.getView().showTipNotification(result.getMessage());
    }
    /**
     * Checks whether an import may run. It refuses when the list shows no rows, or when the filter
     * that getCalPersonFilter builds for this task with an empty id list matches no detail. Each
     * refusal releases the lock under "import_adjustdata", shows its tip and logs a failed
     * OP_IMPORT_ADJUSTDATA.
     */
    private boolean couldAdjustData(){
        BillList billList = (BillList) this.getControl("billlistap");
        if(billList.queryBillDataCount() == 0){
            this.releaseSocialTaskMutexLock(Collections.singletonList((this.getCalTaskId())),"import_adjustdata");
            this.getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_IS_EMPTY.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }

        List<DynamicObject> calPeronInfoList = AdjustDataHelper.queryCalPersonInfo("id", AdjustDataHelper
                .getCalPersonFilter(new ArrayList<>(0), this.getCalTaskId(), false));
        if(calPeronInfoList.isEmpty()){
            this.releaseSocialTaskMutexLock(Collections.singletonList((this.getCalTaskId())),"import_adjustdata");
            this.getView().showTipNotification(HCSIErrInfoEnum.CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR.getErrInfo());
            this.recordFailedOpLog(SocialOperationEnum.OP_IMPORT_ADJUSTDATA);
            return false;
        }

        return true;
    }
    /**
     * Pushes (type "1") or withdraws (type "2") the selected rows. Rows that pass
     * checkPushedCalPersonDys go through KDSocInsuranceSdkHelper together with the withhold type,
     * date and payroll group; the messages then depend on the selected count.
     */
    private void doPush(String pushType, String operateKey,String withholdtype, String withholddate, Long payrollgroup) {
        List<Long> ids = SocialInsuranceCalHelper.getIdsBySelectedRows(this.getSelectedRows());
        List<DynamicObject> couldPushPersonDys = new ArrayList<>(ids.size());
        ApiResult apiResult = CalResultPushHelper.checkPushedCalPersonDys(ids, pushType, couldPushPersonDys,
                "hcsi_calperson");
        List<String> errorList = (List<String>)((JSONObject)apiResult.getData()).get("errInfo");
        if (!couldPushPersonDys.isEmpty()) {
            // If the SDK call throws, the lock is released. A code-rule error is shown as a
            // message and ends the method, and any other exception is rethrown. On success the
            // lock is not released by this method.
            try {
                KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(this.getOpCalTaskIds(),
                    couldPushPersonDys.toArray(new DynamicObject[0]), pushType, "hcsi_calperson", withholdtype,
                    withholddate, payrollgroup);
            } catch (Exception exception) {
                this.releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
                String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
                if (codeRuleInfo != null) {
                    this.getView().showErrorNotification(codeRuleInfo);
                    return;
                }
                throw exception;
            }
        } else {
            this.releaseSocialTaskMutexLock(getOpCalTaskIds(), operateKey);
        }
        // One row shows its error, or a note that the push or withdrawal was started. Several rows
        // show the summary page with the total, started and refused counts.
        if (ids.size() == 1 && !errorList.isEmpty()) {
            this.getView().showErrorNotification(errorList.get(0));
        } else if (ids.size() == 1) {
            if (SITStringUtils.equals(pushType, "1")) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
                                "CalPersonOpList_7", "sit-hcsi-formplugin"));
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("撤回已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
                                "CalPersonOpList_8", "sit-hcsi-formplugin"));
            }
        } else {
            this.showPushResultPage(pushType, ids, errorList, couldPushPersonDys.size());
        }
    }

    /**
     * Builds the summary title from the total, started and refused counts; for example, 5 ids with
     * 3 pushable and 2 errors fill the "1" text with 5, 3 and 2. Any type other than "1" uses the
     * withdrawal texts.
     */
    private void showPushResultPage(String type, List<Long> ids, List<String> errorList, int couldPushSize) {
        String operateName;
        String title;
        if (SITStringUtils.equals(type, "1")) {
            operateName = ResManager.loadKDString("推送", "CalPersonOpList_3", "sit-hcsi-formplugin");
            title = ResManager.loadKDString("共{0}条明细，已发起推送{1}条，不可推送{2}条", "CalPersonOpList_4", "sit-hcsi-formplugin",
                    ids.size(), couldPushSize, errorList.size());
        } else {
            operateName = ResManager.loadKDString("撤销", "CalPersonOpList_5", "sit-hcsi-formplugin");
            title = ResManager.loadKDString("共{0}条明细，已发起撤回{1}条，不可撤回{2}条", "CalPersonOpList_6", "sit-hcsi-formplugin",
                    ids.size(), couldPushSize, errorList.size());
        }
        FormShowParameter resultParameter = SITShowFormServiceHelper.getOperationResultParameter(operateName, title, errorList);
        CalStepHelper.setPageDrawer(this.getView(), resultParameter);
        this.getView().showForm(resultParameter);
    }


    private void reInvokeOperation(MessageBoxClosedEvent event, OperateOption option) {
        String callBackId = event.getCallBackId();
        // Only a Yes answer re-runs the operation, and nothing happens when
        // checkCancelDataAndFunctionRight returns true. The callback id serves both as the operate
        // key and as the option variable set to "true", which beforeDoOperation and
        // exportSocialDetail detect on the second pass.
        if (MessageBoxResult.Yes == event.getResult()) {
            if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                return;
            }
            option.setVariableValue(callBackId, Boolean.TRUE.toString());
            this.getView().invokeOperation(callBackId, option);
        }
    }

    /**
     * 给idFilter添加算薪明细列表上的设置的qfilter
     */
    private void addCalPersonListQFilter(QFilter idFilter){
        // A page-cache entry keyed by this page id plus "export_adjustdata" holds
        // "donothing_exportdetail" only while the list's filter parameter is generated, and it is
        // removed right after.
        this.getPageCache().put(this.getView().getPageId()+"export_adjustdata","donothing_exportdetail");
        // Each current list filter is ANDed onto idFilter in place; a null filter list adds
        // nothing.
        Optional.ofNullable(((BillList)getView().getControl("billlistap")).generalFilterParameter().getQFilters()).ifPresent((qFilters) -> {
            qFilters.forEach(idFilter::and);
        });
        this.getPageCache().remove(this.getView().getPageId()+"export_adjustdata");
    }
 }
