/*
 * Drives the social-insurance task list: it filters the list and its filter fields, opens the
 * detail page from a task number, and routes the list's operations through beforeDoOperation,
 * afterDoOperation, confirmCallBack and closedCallBack. The operations are audit, unaudit, close,
 * delete, update calculation, detail export and push or withdraw to payroll. Close and delete take
 * two passes: the first pass shows a confirm box, releases the task mutex lock and cancels.
 * confirmCallBack then re-invokes the operation with an option flag so the second pass really
 * runs. Update calculation continues in afterDoOperation, which starts a background check thread
 * and opens a wait page. closedCallBack then chains the wait page to the progress and result
 * pages. Every path that stops early releases the mutex lock on the tasks it holds.
 */
package kd.sit.hcsi.formplugin.web.cal.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceUpdateCalCheckThread;
import kd.sit.hcsi.business.cal.export.SocialDetailDownLoadTask;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.push.CalResultPushHelper;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.formplugin.web.cal.AbstractCalOperationList;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * 	 社保管理-计算作业-社保任务列表插件
 *
 */
public final class SocialInsuranceTaskList extends AbstractCalOperationList {


	/**
	 * Instance logger used for timing, flow tracing and the errors caught during deserialization
	 * and payroll-group parsing.
	 */
	private Log logger = LogFactory.getLog(SocialInsuranceTaskList.class);
	/**
	 * Action id for closing the export confirmation form; closedCallBack matches it to export the
	 * returned tasks.
	 */
	private static final String EXPORT_CALLBACK_ID = "export_callback_id";
	/**
	 * Callback id of the close confirmation box; confirmCallBack matches it.
	 */
	private static final String CONFIRM_CALBACKID_CLOSETASK = "confirm_calbackid_closetask";
	/**
	 * Option variable whose presence marks the confirmed second pass of the close operation.
	 */
	private static final String IS_CONFIRM_CLOSE = "isConfirmClose";
	/**
	 * Option variable whose presence marks the confirmed second pass of the delete operation.
	 */
	private static final String IS_CONFIRM_DELETE_TSAK = "isConfirmDeleteTask";

	/**
	 * Rewrites the list query filters for the mulsinsurstd base-data field, giving the helper both
	 * its id and name paths and the sitbs_sinsurstd entity.
	 */
	public void setFilter(SetFilterEvent event) {
		UpdateQFilterHelper.updateQFilter(event.getQFilters(), "mulsinsurstd.fbasedataid.id", "mulsinsurstd.fbasedataid.name", "sitbs_sinsurstd");
	}

	/**
	 * Handles a click on the number column only; it does nothing in lookup mode and for any other
	 * column.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		String fieldName = args.getHyperLinkClickEvent().getFieldName();

        if ("number".equals(fieldName)) {
            // Cancels the default hyperlink handling so that only the custom detail page opens.
            args.setCancel(true);
			// 获取当前选中的数据详情
            IListView listView = (IListView)this.getView();

			// The focused row key is turned into a Long through its string form, so it must be
			// numeric.
			Long taskId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

			// 根据taskId获取对应的方案id
			Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);

            // A null result means the task no longer exists; the user gets a "data deleted"
            // notification and nothing opens.
            ListShowParameter showParameter = SocialInsuranceCalHelper.getCalTableListForm(taskId, displaySchId, ShowType.MainNewTabPage);
            if(showParameter == null){
            	//数据不存在提示信息
                this.getView().showErrorNotification(SInsuranceInfoEnum.COMMON_DATA_HAD_BEEN_DELETED.getErrInfo());
                return;
            }
            // When the page carries a display scheme, the current user's saved hcsi_calperson
            // settings are cleared before it opens.
            if (showParameter.getCustomParam("displaySchId") != null) {
				// 清空基本项的缓存数据
				UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
			}
			// 防止重复打开同一个页面
			String appId = this.getView().getFormShowParameter().getCheckRightAppId();
			// The page id is fixed per list page, app and task, so a second click on the same task
			// reuses that page; for example, task 1001 gives an id ending in "hcsi_calperson1001".
			String pageId = this.getView().getPageId() + appId + "hcsi_calperson" + taskId;
			showParameter.setPageId(pageId);
			logger.info("SocialInsuranceTaskList.billListHyperLinkClick: begin to open detail.");
			// The drawer setting has to be applied before showForm, because the form is shown with
			// whatever parameters it has at that moment.
			CalStepHelper.setPageDrawer(this.getView(), showParameter);
			this.getView().showForm(showParameter);
        }
	}

	/**
	 * After the base setup, the default value of the welfare-payer organization name quick filter
	 * is cleared, so the list starts without that restriction.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
		// 遍历快速过滤栏
		fastFilterColumns.forEach(filterColumn -> {
			String fieldName = filterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "welfarepayer.org.name")) {
				// 清空福利发放组织的默认值
				filterColumn.setDefaultValue(null);
			}
		});
	}

	/**
	 * For the welfare-payer name and id fields, it adds an org "in" filter from the permitted
	 * organizations. An empty Optional adds nothing, so those fields stay unrestricted.
	 */
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQFilters();
		Optional<List<Long>> permOrgs = SITPermissionServiceHelper.getPermOrgsOpt(this.getCheckRightAppId("2AXKDRPJUQ77"),
				"hcsi_sinsurtask", "47150e89000000ac");
		switch (fieldName) {
			case "welfarepayer.name":
			case "welfarepayer.id":
				// 设置福利发放组织的权限过滤
				permOrgs.ifPresent(orgs -> {
					filters.add(new QFilter("org", "in", orgs));
				});
				break;
			default:
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Passes the list control, the F7 filters and the referenced entity id to the shared
		// helper, which sets the filters for the filter-container F7 selection.
		FilterContainerListHelper.setQFilters((BillList)this.getControl("billlistap"), args.getQfilters(), args.getRefEntityId(), "31");
	}

	/**
	 * Handles most operations itself and cancels them, so the platform operation does not run.
	 * Update calculation, and the confirmed passes of close and delete, are left to run.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A fresh id is made on every call; it goes to the audit service as the record id and into
		// the special-files cache key.
		String recordId = UUID.randomUUID().toString();
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		IFormView view = this.getView();
		// 互斥操作且选中行数据为空时直接返回
		String isMutexOp = formOperate.getOption().getVariableValue(IS_MUTEX_OP, "0");
		List<Long> afterMutexCheckTaskIds = SocialInsuranceCalHelper.getIdsBySelectedRows(formOperate
				.getListSelectedData());
		if ("1".equals(isMutexOp) && CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
			return;
		}
		switch (operateKey) {
			case "donothing_audit": {
				// The service does the audit on the selected tasks and uses the view to report the
				// outcome.
				args.setCancel(true);
				SocialInsuranceCalService service = new SocialInsuranceCalService();
				service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view, SocialOperationEnum.OP_AUDIT, recordId);
				// 记录成功日志
				this.recordSuccessfulOpLog(SocialOperationEnum.OP_AUDIT);
				break;
			}
			case "donothing_unaudit": {
				args.setCancel(true);
				SocialInsuranceCalService service = new SocialInsuranceCalService();
				service.auditOrUnauditInSinsurTask(afterMutexCheckTaskIds, view, SocialOperationEnum.OP_UNAUDIT, recordId);
				// 记录成功日志
				this.recordSuccessfulOpLog(SocialOperationEnum.OP_UNAUDIT);
				break;
			}
			case "donothing_exportdetail":
				args.setCancel(true);
				// With no selection, the confirmation form opens and the export runs later from
				// closedCallBack; otherwise the selected tasks are exported now.
				if (CollectionUtils.isEmpty(afterMutexCheckTaskIds)) {
					// 打开明细导出表单
					this.getExportForm();
				} else {
					// 导出所选任务的明细
					this.exportSocialDetail(afterMutexCheckTaskIds);
				}
				break;
			case "donothing_updatecal": {
				// 按单批次执行操作
				this.handleOneBatch(formOperate);
				// Stores a per-call cache key in the option, for example
				// "SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY_" plus the recordId.
				// afterDoOperation reads the special-file map from this key.
				formOperate.getOption().setVariableValue("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY", "SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY_" + recordId);
				break;
			}
			case "donothing_close":
				// Runs close as one batch, like update calculation and delete.
				this.handleOneBatch(formOperate);
				// The flag exists only when confirmCallBack re-invoked the operation after the
				// user chose Yes.
				if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_CLOSE, new RefObject<String>())) {
					// When the permission check returns true, the close is logged as failed, the
					// lock is released and the operation is cancelled.
					if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
						// 记录失败日志
						this.recordFailedOpLog(SocialOperationEnum.OP_CLOSE);
						this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);
						args.setCancel(true);
						return;
					}
					this.recordSuccessfulOpLog(SocialOperationEnum.OP_CLOSE);
				} else {
					// First pass: the message gets the number of selected tasks (three tasks gives
					// "选中的3条…"). The lock is released and the operation cancelled until the user
					// confirms.
					String msg = ResManager.loadKDString("选中的%s条社保任务关闭后将不能再进行计算或重新计算操作，确定要关闭吗？",
							"SocialInsuranceTaskList_6", "sit-hcsi-formplugin");
					this.getView().showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALBACKID_CLOSETASK));
					this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);
					args.setCancel(true);
				}
				break;
			// Same two-pass flow as close, but the confirm callback id is the operation key
			// itself.
			case "donothing_deletetask":
				this.handleOneBatch(formOperate);
				if (formOperate.getOption().tryGetVariableValue(IS_CONFIRM_DELETE_TSAK, new RefObject<String>())) {
					if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
						this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);
						// 记录失败日志
						this.recordFailedOpLog(SocialOperationEnum.OP_DELETE_TASK);
						args.setCancel(true);
						return;
					}
					// 记录成功日志
					this.recordSuccessfulOpLog(SocialOperationEnum.OP_DELETE_TASK);
				} else {
					String msg = ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？",
							"SocialInsuranceTaskList_8", "sit-hcsi-formplugin");
					this.getView()
							.showConfirm(String.format(Locale.ROOT, msg, afterMutexCheckTaskIds.size()),
									MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_deletetask"));
					this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, operateKey);
					args.setCancel(true);
				}
				break;
			case "donothing_viewcalreport":
				args.setCancel(true);
				SocialInsuranceCalHelper.viewAllCalReport(view);
				break;
			case "donothing_push":
				args.setCancel(true);
				// When the inherited check returns true, the push stops here without opening a
				// form.
				if (this.checkPushDataFunctionRight(afterMutexCheckTaskIds)) {
					break;
				}
				HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
				// Counts the detail rows that can be pushed (not pushed, calculation status "2",
				// within data rights) before the push start form is offered.
				int count = calPersonHelper.count("hcsi_calperson",
						this.getPushPersonFilterByTasks("1", afterMutexCheckTaskIds).toArray());
				if (count < 1) {
					// 所选任务内，不存在可推送至算薪的社保明细数据。
					this.getView().showErrorNotification(ResManager.loadKDString(
							"所选任务内，不存在可推送至算薪的社保明细数据。", "SocialInsuranceTaskList_2",
							"sit-hcsi-formplugin"));
					// With nothing to push, the push lock is released at once, because no form
					// will follow to do it.
					this.releaseSocialTaskMutexLock(afterMutexCheckTaskIds, "donothing_push");
				} else {
					FormShowParameter pushStartForm = CalResultPushHelper.getPushStartForm(afterMutexCheckTaskIds);
					// The push start form closes into closedCallBack under "hcsi_pushstart", which
					// performs the actual push with the chosen withholding values.
					pushStartForm.setCloseCallBack(new CloseCallBack(this, "hcsi_pushstart"));
					pushStartForm.setCustomParam("taskIds", JSON.toJSONString(afterMutexCheckTaskIds));
					this.getView().showForm(pushStartForm);
				}
				break;
			case "donothing_unpush":
				args.setCancel(true);
				// A withdraw needs no extra input, so it runs at once with null withholding type,
				// date and payroll group.
				this.doPushOrUnPush("2", afterMutexCheckTaskIds, null, null, null);
				break;
			case "donothing_viewpushlog":
				args.setCancel(true);
				ListShowParameter pushLogListForm = CalResultPushHelper.getPushLogListForm();
				CalStepHelper.setPageDrawer(view, pushLogListForm);
				this.getView().showForm(pushLogListForm);
				break;
			default:
		}
	}

	/**
	 * Runs follow-up work once an operation finishes: it opens the launch form, refreshes after
	 * close, cancel or delete, and starts the update-calculation check.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = args.getOperateKey();
		// Every operation except update calculation goes through the base class follow-up first.
		if (!"donothing_updatecal".equals(args.getOperateKey())) {
			// 更新计算不调用基类处理
			super.afterDoOperation(args);
		}
		OperationResult operationResult = args.getOperationResult();
		List<Object> successPkIds;
		// A missing result or missing success list is treated as no successful rows.
		if (operationResult != null && operationResult.getSuccessPkIds() != null) {
			successPkIds = operationResult.getSuccessPkIds();
		} else {
			successPkIds = Collections.emptyList();
		}
		switch (operateKey) {
			case "donothing_launchcal":
				// The launch form opens when the result is null or successful, and is skipped only
				// for a failed result.
				if (operationResult != null && !operationResult.isSuccess()) {
					return;
				}
				FormShowParameter formShowParameter = SocialInsuranceCalHelper.getLaunchCalForm();
				CalStepHelper.setPageDrawer(this.getView(), formShowParameter);
				this.getView().showForm(formShowParameter);
				break;
			case "donothing_close":
			case "donothing_cancel":
			case "donothing_deletetask":
				// Refreshes only when at least one row succeeded.
				if (!CollectionUtils.isEmpty(successPkIds)) {
					this.getView().invokeOperation("refresh");
				}
				break;
			case "donothing_updatecal":
			    /*
                 * 1.检查互斥任务, 解除互斥锁
                 * 2.调用多线程校验更新计算
                 * */
				List<Long> taskIds = SerializationUtils.deSerializeFromBase64(formOperate.getOption()
						.getVariableValue(TASK_IDS));
				if (!CollectionUtils.isEmpty(taskIds)) {
					// 解除校验失败任务的互斥锁
					List<Long> expiredTaskIds = new ArrayList<>(taskIds);
					// For example, with taskIds [1,2,3] and successes [1,3], task 2 failed
					// validation, so its lock is released and the work goes on with [1,3].
					expiredTaskIds.removeAll(successPkIds);
					if (!expiredTaskIds.isEmpty()) {
						this.releaseSocialTaskMutexLock(expiredTaskIds, "donothing_updatecal");
					}
					// 没有校验成功的任务时, 不执行更新计算和显示校验页面
					if (successPkIds.isEmpty()) {
						return;
					}
					taskIds.retainAll(successPkIds);
					// 构造缓存
					String cacheUUID = UUID.randomUUID().toString();
					// The wait-page cache under the new UUID is set up with the number of tasks to
					// check.
					this.initWaitCheckPageCache(cacheUUID, successPkIds.size());
					// 特殊文件明细
					Map<Long, Collection<Long>> taskAndSpecialFileBoIds = null;
					String specialFilesCacheKeyStr = formOperate.getOption().getVariableValue("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY", "");
					if(HRStringUtils.isNotEmpty(specialFilesCacheKeyStr)) {
						try {
							// The special-file map is read from the app cache and the entry
							// removed afterwards. If this fails, the locks of all remaining tasks
							// are released and the error is rethrown as a business exception.
							IHRAppCache appCache = HRAppCache.get(specialFilesCacheKeyStr);
							String specialFilesStr = appCache.get("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY", String.class);
							if(HRStringUtils.isNotEmpty(specialFilesStr)) {
								taskAndSpecialFileBoIds = SerializationUtils.deSerializeFromBase64(specialFilesStr);
							}
							appCache.remove("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY");
						} catch (Exception e) {
							logger.error("SocialInsuranceTaskList.afterDoOperation deserialize specialFilesMap error", e);
							// 解除所有互斥锁
							this.releaseSocialTaskMutexLock(taskIds, "donothing_updatecal");
							throw new KDBizException(e, new ErrorCode("", e.getMessage()));
						}
					}
					// 启动线程执行
					ThreadPools.executeOnce("sit-socialupdatecalcheck", new SocialInsuranceUpdateCalCheckThread(
							cacheUUID, taskIds, RequestContext.get(),taskAndSpecialFileBoIds));
					// 打开wait界面显示进度
					this.openCalCheckWaitPage(cacheUUID);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only a Yes answer re-invokes close or delete, with its confirm flag set; any other answer
	 * leaves them cancelled.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			case CONFIRM_CALBACKID_CLOSETASK:
				if (MessageBoxResult.Yes == event.getResult()) {
					// 关闭
					OperateOption closeOp = OperateOption.create();
					closeOp.setVariableValue(IS_CONFIRM_CLOSE, "true");
					this.getView().invokeOperation("donothing_close", closeOp);
				}
				break;
			case "donothing_deletetask":
				if (MessageBoxResult.Yes == event.getResult()) {
					// 执行删除
					OperateOption deleteTaskOp = OperateOption.create();
					deleteTaskOp.setVariableValue(IS_CONFIRM_DELETE_TSAK, "true");
					this.getView().invokeOperation("donothing_deletetask", deleteTaskOp);
				}
				break;
			default:
		}
	}

	/**
	 * Resumes flows after a child form closes; the action id chooses the branch, and most branches
	 * read the form's return data.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		List<Long> taskIds;
		String opKey = "";
		Long userId = RequestContext.get().getCurrUserId();
		// The return data is cast to a string map; it is null when the child form closed without
		// returning data, and those branches then do nothing.
		Map<String, String> returnData = (Map<String, String>)event.getReturnData();
		switch (actionId) {
			case "launchcal_callback_id":
				if (returnData != null) {
					logger.info("SIT_HCSI_SINSURTASK SocialInsuranceTaskList.closedCallBack launchcal_callback_id end");
					// 打开校验等待界面
					this.openCalCheckWaitPage(returnData.get("cacheUUID"));
				}
				break;
			case "hcsi_calcheckwait":
				// 打开计算进度页面
				if (returnData != null) {
					String cacheUUID = returnData.get("cacheUUID");
					logger.info("SIT_HCSI_SINSURTASK SocialInsuranceTaskList.closedCallBack hcsi_calcheckwait end");
					// When the wait page closes, the calculation progress page opens for the same
					// cacheUUID.
					this.showMessageAndCalProgress(cacheUUID);
				}
				break;
			case "audit_progress_callback_id":
			    IFormView view = this.getView();
				// Batch results are kept under a per-user key, for example user 42 reads
				// "openResultWindowsParam_42".
				String userCacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
				// 读取用户缓存中的批量处理结果
				ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
				List<String> batchIds = userAppCache.get("batchIds", List.class);
				// A missing batch list is treated as empty.
				batchIds = batchIds == null ? Collections.emptyList() : batchIds;
				// 为了优化重复的错误日志，采用set处理
				Set<String> errMsgs = new LinkedHashSet<>(64);
				// 校验失败数量
				int failNum = userAppCache.get("failNum", Integer.class);
				// 失败数量超过9999时提示超出最大显示数量
				if (failNum > 9999) {
					// The over-limit notice is added first, so it heads the result list.
					errMsgs.add(HCSIErrInfoEnum.COMMON_OP_MES_MORE_THAN_MAX_SIZE.getErrInfo(9999));
				}
				// 按批次读取错误信息
				for (String batchId : batchIds) {
					List<String> subErrMsgs = userAppCache.get(batchId, List.class);
					if (subErrMsgs != null) {
						errMsgs.addAll(subErrMsgs);
					}
					// 每次清除
					userAppCache.remove(batchId);
				}
				// 校验时传入的操作标识
				opKey = userAppCache.get("opKey", String.class);
				int fileNum = userAppCache.get("fileNum", Integer.class);
				// 先刷新列表
				this.getView().invokeOperation("refresh");
				// 刷新后提示处理结果
				SocialInsuranceCalService service = new SocialInsuranceCalService();
				service.openResultWindows(view, new ArrayList<>(errMsgs), opKey, fileNum, failNum);
				break;
			case "cal_progress_callback_id":
				logger.info("SIT_HCSI_SINSURTASK SocialInsuranceTaskList.closedCallBack cal_progress_callback_id end");
				this.getView().invokeOperation("refresh");
				break;
			case EXPORT_CALLBACK_ID:
				if (returnData != null) {
					// Locks the confirmed tasks for export before the export; the export releases
					// the locks of tasks it skips.
					taskIds = SerializationUtils.deSerializeFromBase64(returnData.get("taskIds"));
					// 加互斥锁
					this.addSocialTaskMutexLock(taskIds, "donothing_exportdetail", true);
					this.exportSocialDetail(taskIds);
				}
				break;
			case "hcsi_pushstart":
				if (returnData != null) {
					List<Long> pushTaskIds = JSON.parseArray(returnData.get("dataIds"), Long.class);
					String withholddate = returnData.get("withholddate");
					String withholdtype = returnData.get("withholdtype");
					Long payrollgroup = null;
					// An empty or "0" payroll group stays null. A value that does not parse is
					// logged and rethrown as a business exception.
					if (HRStringUtils.isNotEmpty(returnData.get("payrollgroup")) && !"0".equals(returnData.get("payrollgroup"))) {
						try {
							payrollgroup = Long.parseLong(returnData.get("payrollgroup"));
						} catch (Exception exc) {
							this.logger.error("CalPersonOpList.closedCallBack: ",  exc);
							throw new KDBizException(exc, new ErrorCode("", exc.toString()));
						}
					}
					this.doPushOrUnPush("1", pushTaskIds, withholdtype, withholddate, payrollgroup);
				}
				break;
		}
	}

	/*
	 * 导出社保明细
	 */
	private void exportSocialDetail(List<Long> inputSocialTaskIds) {
		// Exports the detail rows of the given tasks. It keeps the tasks the user may see that
		// have detail rows, releases locks for the rest, and runs the export on the export thread
		// pools.
		long beginTime = System.currentTimeMillis();
		// 使用复制列表避免原始列表发生变化
		List<Long> socialTaskIds = new ArrayList<>(inputSocialTaskIds);
		// 控制计算任务数据权限
		QFilter calTaskAuthorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalTaskAuthorizedDataRuleQFilter(
				"donothing_exportdetail");
		// Limits the data-rights query to the requested ids.
		calTaskAuthorizedDataRuleQFilter.and("id", "in", socialTaskIds);
		// 按权限过滤所有数据
		List<DynamicObject> authorizedTaskDys = SocialInsuranceCalHelper.SINSURTASK_HELPER
				.queryOriginalCollection("id", calTaskAuthorizedDataRuleQFilter.toArray());
		List<Long> emptyTaskIds = new ArrayList<>(socialTaskIds);
		// A null query result counts as no authorized tasks.
		if (authorizedTaskDys == null) {
			authorizedTaskDys = new ArrayList<>(0);
		}
		// 符合数据权限的计算任务交集
		Set<Long> authorizedTaskIds = authorizedTaskDys.stream().map(authorizedTaskDy -> authorizedTaskDy
				.getLong("id")).collect(Collectors.toSet());
		// For example, input [1,2,3] with authorized {1,3} keeps [1,3] here, and the next line
		// leaves [2] as unauthorized.
		socialTaskIds.retainAll(authorizedTaskIds);
		// 计算社保计算任务差集
		emptyTaskIds.removeAll(authorizedTaskIds);
		// 任务id对应 社保明细, 用来分段处理社保明细
		Map<Long, List<Long>> detailIdGroupByTaskId = new LinkedHashMap<>(socialTaskIds.size());
		// 缓存taskId和对应的方案id
		Map<String, Long> socialTaskDisSchRelMap = new HashMap<>(socialTaskIds.size());
		Map<Long, String> taskIdAndCostTimeMap = new LinkedHashMap<>(socialTaskIds.size());
		// An explicit iterator is needed because tasks with no detail rows are removed while
		// looping.
		for (Iterator<Long> iterator = socialTaskIds.iterator(); iterator.hasNext();) {
			Long socialTaskId = iterator.next();
			long beginBatchTime = System.currentTimeMillis();
			// Default order and columns; a display scheme may replace the order and add its order
			// fields to the selected columns.
			String orderBy = "sinsurfilev.number asc";
			String selectFields = "id";
			Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(socialTaskId);
			if (displaySchId != null) {
				socialTaskDisSchRelMap.put(String.valueOf(socialTaskId), displaySchId);
				Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId, null);
				String order = (String)resultMap.get("orderBy");
				if (SITStringUtils.isNotEmpty(order)) {
					orderBy = order;
				}
				// 把所有的排序字段加入查询字段
				Set<String> orderByFieldSet = (Set<String>)resultMap.get("orderByFieldSet");
				if (orderByFieldSet != null && !orderByFieldSet.isEmpty()) {
					// The order fields are appended so the query can sort on them, for example
					// "id" becomes "id,a,b".
					selectFields += ','+ SITListUtil.join(orderByFieldSet, ",");
				}
			}
			// 查询明细前控制数据权限
			QFilter taskFilter = new QFilter("sinsurtask", "=", socialTaskId);
			QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(
					"donothing_exportdetail");
			taskFilter.and(authorizedDataRuleQFilter);
			// Detail rows are queried per task under the calc-person data rights, in the scheme's
			// order.
			DynamicObjectCollection detailRows = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(selectFields, taskFilter.toArray(), orderBy);
			// 任务明细为空, 转移到空任务集合, 删除列表项, 避免互斥锁异常释放
			if (!CollectionUtils.isEmpty(detailRows)) {
				List<Long> detailIds = detailRows.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
				detailIdGroupByTaskId.put(socialTaskId, detailIds);
			} else {
				// A task with no visible detail rows moves to the empty set and leaves the export
				// list, so its lock is released below.
				emptyTaskIds.add(socialTaskId);
				iterator.remove();
			}
			String costTime = (System.currentTimeMillis() - beginBatchTime) + "ms";
			taskIdAndCostTimeMap.put(socialTaskId, costTime);
		}
		logger.info("SocialInsuranceTaskList.exportSocialDetailquery, calPerson cost time : {}", taskIdAndCostTimeMap.toString());
		// 处理空任务集合中的互斥锁
		if (!emptyTaskIds.isEmpty()) {
			// Locks are released here only for unauthorized or empty tasks; the exported tasks
			// keep theirs.
			this.releaseSocialTaskMutexLock(emptyTaskIds, "donothing_exportdetail");
		}
		// 如果没有非空任务, 则提示空任务提示并且记录导出失败日志
		if (socialTaskIds.isEmpty()) {
			// When no task has rows, the user gets a tip and the export is logged as failed.
			this.getView().showTipNotification(HCSIErrInfoEnum.CAL_TASK_EXPORT_ALL_EMPTY.getErrInfo());
			// 记录失败日志
			this.recordFailedOpLog(SocialOperationEnum.OP_EXPORTDETAIL);
			return;
		}
		// The task ids keep their loop order through the linked map; the scheme map is keyed by
		// the task id as a string.
		SocialDetailDownLoadTask task = new SocialDetailDownLoadTask(new ArrayList<>(detailIdGroupByTaskId.keySet()), this.getView(), socialTaskDisSchRelMap);
		try {
			// 按任务分批加入导出数据
			detailIdGroupByTaskId.forEach((key, val) -> task.addData(String.valueOf(key), 500, val, 1));
			// 执行导出
			BatchResult<Map<String, Object>> exportResult = MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(),
					SITThreadPoolFactory.getExportHanddataThreadPool());

			// 打印导出线程耗时
			logger.info(" export SocialDetail cost time : {}", (System.currentTimeMillis() - beginTime));
			// On failure, showErrorMsg logs the batch message and shows it to the user.
			if (!exportResult.isSuccess()) {
				this.showErrorMsg(exportResult, ResManager.loadKDString("导出社保明细",
						"SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
			}
		} finally {
			// closeTask runs in finally, so it also runs when the export throws.
			task.closeTask();
		}
	}

	/**
	 * Writes the batch result message to the operation log under the given operation name, then
	 * shows it as a tip.
	 */
	private void showErrorMsg(BatchResult<?> result, String opString) {
		SITLogServiceHelper.addLog(this.getView(), opString, result.getMessage());
		this.getView().showTipNotification(result.getMessage());
	}

	/*
	 * 打开明细表导出窗口
	 */
	private void getExportForm() {
		// Opens the modal confirmation form; its close callback, named by class and
		// EXPORT_CALLBACK_ID, is handled in closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("hcsi_sintaskconfirm");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter
				.setCloseCallBack(new CloseCallBack(SocialInsuranceTaskList.class.getName(), EXPORT_CALLBACK_ID));
		formShowParameter.setCaption(ResManager.loadKDString("导出社保明细",
				"SocialInsuranceTaskList_1", "sit-hcsi-formplugin"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * pushType "1" pushes and "2" withdraws. It loads the matching detail rows and hands them to
	 * the SDK; if none match, it shows an error and releases that operation's lock.
	 */
	private void doPushOrUnPush(String pushType, List<Long> taskIds, String withholdtype, String withholddate, Long payrollgroup) {
		QFilter filter = this.getPushPersonFilterByTasks(pushType, taskIds);
		HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
		DynamicObject[] couldPushDatas = calPersonHelper
				.load("id,pushstatus,pushlog,batchid,pushlognew.id", filter.toArray());
		if (couldPushDatas != null && couldPushDatas.length != 0) {
			KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(taskIds, couldPushDatas,
					pushType,"hcsi_sinsurtask", withholdtype, withholddate, payrollgroup);
			if (SITStringUtils.equals(pushType, "1")) {
				// 推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。
				this.getView().showSuccessNotification(ResManager.loadKDString(
						"推送已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
						"SocialInsuranceTaskList_4", "sit-hcsi-formplugin"));
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString(
						"撤回已发起，请稍候查询“推送状态”，此时长一般不会超过1分钟，更多信息请查询“社保推送日志”。",
						"SocialInsuranceTaskList_5", "sit-hcsi-formplugin"));
			}
		} else if (SITStringUtils.equals(pushType, "1")) {
			this.getView().showErrorNotification(ResManager.loadKDString("所选任务内，不存在可推送至算薪的社保明细数据。", "SocialInsuranceTaskList_2", "sit-hcsi-formplugin"));
			this.releaseSocialTaskMutexLock(taskIds, "donothing_push");
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("所选任务内，不存在可撤回推送的社保明细数据。", "SocialInsuranceTaskList_3", "sit-hcsi-formplugin"));
			this.releaseSocialTaskMutexLock(taskIds, "donothing_unpush");
		}
	}

	/**
	 * Builds the detail filter for pushType: "1" keeps unpushed rows with calstatus "2", and "2"
	 * keeps pushed rows. Any other type, or missing data-rule filters, gives a filter of 1 != 1,
	 * which matches no rows.
	 */
	private QFilter getPushPersonFilterByTasks(String pushType, List<Long> taskIds) {
		QFilter filter = new QFilter("sinsurtask", "in", taskIds);
		String operateKey = null;
		if (SITStringUtils.equals(pushType, "1")) {
			operateKey = "donothing_push";
			filter.and("pushstatus", "=", "notpush");
			filter.and("calstatus", "=", "2");
		} else if (SITStringUtils.equals(pushType, "2")) {
			operateKey = "donothing_unpush";
			filter.and("pushstatus", "=", "pushed");
		} else {
			filter = new QFilter("1", "!=", 1);
		}
		List<QFilter> authorizedDataRuleQFilter = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(this.getCheckRightAppId("2AXKDRPJUQ77"),
				"hcsi_calperson", operateKey);
		if (authorizedDataRuleQFilter != null) {
			// Each data-rule filter is ANDed onto the task filter.
			authorizedDataRuleQFilter.forEach(filter::and);
		} else {
			filter = new QFilter("1", "!=", 1);
		}
		return  filter;
	}


	/**
	 * Sets both option variables on the operation itself, so they must be set in beforeDoOperation
	 * before it runs.
	 */
	private void handleOneBatch(FormOperate formOperate) {
		formOperate.getOption().setVariableValue("batchop_batchsize", "0");
		formOperate.getOption().setVariableValue("bos_skip_op_batch", Boolean.TRUE.toString());
	}
}
