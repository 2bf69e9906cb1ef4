/*
 * Drives the batch repay calculation dialog. The person-scope value decides which one of three
 * multi-select selectors (welfare payer, admin org, social insurance file) is shown and mandatory.
 * F7 lookups on the payer and file selectors are narrowed by status and permission filters. For
 * the donothing_batchrepaycal operation, beforeDoOperation rejects bad input, then
 * afterDoOperation packs every field into a RePayCalParam, creates a record, runs the calculation
 * on a thread pool and opens a modal loading form on the parent view. A continueClose page-cache
 * flag, set before each deliberate close, lets beforeClosed skip its unsaved-change prompt.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.declare.repay.RePayCalParam;
import kd.sit.hcsi.business.declare.repay.RePayCalService;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 批量补缴单据插件，用于处理批量补缴单据的表单交互逻辑
 */
public final class BatchRePayCalFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(BatchRePayCalFormPlugin.class);

	/** 字段标识符 */
	private static final String KEY_PERSON_SCOPE = "personscope";
	private static final String KEY_WELFAREPAYER_MUL = "welfarepayermul";
	private static final String KEY_ADMINORG_MUL = "adminorgmul";
	private static final String KEY_SINSURFILE_MUL = "sinsurfilemul";
	private static final String KEY_REPAY_PERIOD_MUL = "repayperiodmul";
	private static final String KEY_PAY_PERIOD = "payperiod";
	private static final String KEY_WELFARETYPE_MUL = "welfaretypemul";
	private static final String KEY_REPAY_REASON = "repayresaon";

	/** 无动作标识 */
	private static final String DONOTHING_BATCHREPAYCAL = "donothing_batchrepaycal";

	/** 回调标识 */
	private static final String CALLBACKID_CONTINUE_CLOSE = "continueClose";
	/** 二开自定义险种属性缓存Key */
	private static final String INSURANCE_PROP_IDS = "insurancePropIds";
	/**
	 * Resource project name passed to ResManager.loadKDString for the error messages below.
	 */
	private static final String SYSTEM_TYPE = "sit-hcsi-formplugin";

	/**
	 * Only the payer and file selectors send their lookup events to beforeF7Select; the admin org
	 * selector is not registered and gets no extra filter.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit welfarepayerCtrl = getControl(KEY_WELFAREPAYER_MUL);
		welfarepayerCtrl.addBeforeF7SelectListener(this);
		MulBasedataEdit sinsurfileCtrl = getControl(KEY_SINSURFILE_MUL);
		sinsurfileCtrl.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Applies the saved scope when the form first binds; later scope edits go through
		// propertyChanged.
		String scope = getModel().getDataEntity().getString(KEY_PERSON_SCOPE);
		// 初始化控件显隐
		toggleFieldVisibility(scope);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
		// Each branch builds a status filter, lets addAuthorFilter extend it with permission
		// conditions for hcsi_batchrepaycal under the resolved app id, and appends it to the
		// lookup's custom filters.
		switch (fieldKey) {
		case KEY_WELFAREPAYER_MUL:
			QFilter payerFilter = new QFilter("status", "=", "C");
			payerFilter.and(new QFilter("enable", "=", "1"));
			String payerCheckRightAppId = SITPermissionServiceHelper.getCheckRightAppId(getView(),
					"2AXKDRPJUQ77");
			SinSurRePayDetServiceHelper.addAuthorFilter("hcsi_batchrepaycal", payerCheckRightAppId, payerFilter);
			customQFilters.add(payerFilter);
			break;
		case KEY_SINSURFILE_MUL:
			QFilter fileFilter = new QFilter("iscurrentversion", "=", "1");
			fileFilter.and(new QFilter("status", "=", "C"));
			String fileCheckRightAppId = SITPermissionServiceHelper.getCheckRightAppId(getView(),
					"2AXKDRPJUQ77");
			SinSurRePayDetServiceHelper.addAuthorFilter("hcsi_batchrepaycal", fileCheckRightAppId, fileFilter);
			customQFilters.add(fileFilter);
			// Only the file lookup receives the f7type custom param.
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7type", "1");
			break;
		default:
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		if (KEY_PERSON_SCOPE.equals(e.getProperty().getName())) {
			// Only the first change row is read; a cleared scope becomes the empty string, which
			// matches no scope, so all three selectors are hidden and none is mandatory.
			ChangeData changeData = e.getChangeSet()[0];
			String newValue = changeData.getNewValue() == null ? "" : changeData.getNewValue().toString();
			toggleFieldVisibility(newValue);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// The checks apply only to the batch calculation operation; every other operation passes
		// through untouched.
		if (!DONOTHING_BATCHREPAYCAL.equals(formOperate.getOperateKey())) {
			return;
		}
		// A true result from the permission check on the parent view cancels the operation, and no
		// message is shown here.
		if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(getView().getParentView(), false)) {
			args.setCancel(true);
			return;
		}

		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject payPeriod = dataEntity.getDynamicObject(KEY_PAY_PERIOD);
		// Both checks below run only when a pay period is set; with none, the operation goes ahead
		// unchecked.
		if (payPeriod != null) {
			long payPeriodId = payPeriod.getLong("id");
			DynamicObjectCollection repayPeriods = dataEntity.getDynamicObjectCollection(KEY_REPAY_PERIOD_MUL);
			if (repayPeriods != null) {
				for (DynamicObject entry : repayPeriods) {
					DynamicObject repayPeriod = entry.getDynamicObject("fbasedataid");
					// Example: pay period id 100 with repay periods {90, 100} matches on 100,
					// shows the error and cancels.
					if (repayPeriod != null && repayPeriod.getLong("id") == payPeriodId) {
						getView().showErrorNotification(ResManager.loadKDString("\"实际缴纳期间\"不能是需补缴的期间，请检查后重试。", "BatchRePayCalFormPlugin_0", SYSTEM_TYPE, 
								new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}

			String personScope = dataEntity.getString(KEY_PERSON_SCOPE);
			Set<Long> welfarepayerIds = collectMulBasedataIds(dataEntity, KEY_WELFAREPAYER_MUL);
			Set<Long> adminorgIds = collectMulBasedataIds(dataEntity, KEY_ADMINORG_MUL);
			Set<Long> sinsurfileIds = collectMulBasedataIds(dataEntity, KEY_SINSURFILE_MUL);

			// 根据人员范围判断是否有可以计算补缴的社保档案
			Set<Long> calSinsurFileIds = RePayCalService.resolveFileIdsByScope(personScope, welfarepayerIds, adminorgIds,
					sinsurfileIds, SITPermissionServiceHelper.getCheckRightAppId(getView(),
							"2AXKDRPJUQ77"));
			// A null or empty set from resolveFileIdsByScope cancels the operation, so the
			// calculation is not started.
			if (calSinsurFileIds == null || calSinsurFileIds.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("不存在可计算的社保档案。", "BatchRePayCalFormPlugin_1", SYSTEM_TYPE, 
						new Object[0]));
				args.setCancel(true);
			}
		}
	}

	/*
	 * 操作后置事件，切换页面
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The selections are read again here because nothing is carried over from
		// beforeDoOperation.
		if (!DONOTHING_BATCHREPAYCAL.equals(afterDoOperationEventArgs.getOperateKey())) {
			return;
		}
		DynamicObject dataEntity = getModel().getDataEntity();

		// 收集字段参数
		String personScope = dataEntity.getString(KEY_PERSON_SCOPE);

		// 收集福利缴纳公司ID集合
		Set<Long> welfarepayerIds = collectMulBasedataIds(dataEntity, KEY_WELFAREPAYER_MUL);
		// 收集行政组织ID集合
		Set<Long> adminorgIds = collectMulBasedataIds(dataEntity, KEY_ADMINORG_MUL);
		// 收集社保档案ID集合
		Set<Long> sinsurfileIds = collectMulBasedataIds(dataEntity, KEY_SINSURFILE_MUL);
		// 收集险种ID集合
		Set<Long> welfareTypeIds = collectMulBasedataIds(dataEntity, KEY_WELFARETYPE_MUL);

		Set<Long> repayPeriodIds = collectMulBasedataIds(dataEntity, KEY_REPAY_PERIOD_MUL);
		// 取实际缴纳期间ID
		DynamicObject payPeriodObj = dataEntity.getDynamicObject(KEY_PAY_PERIOD);
		// A missing pay period is passed on as null, not zero.
		Long payPeriodId = payPeriodObj != null ? payPeriodObj.getLong("id") : null;
		// 取补缴原因
		String repayReason = dataEntity.getString(KEY_REPAY_REASON);

		// Every selector set is filled whatever the scope, so a hidden selector still passes on
		// any values it holds.
		RePayCalParam param = new RePayCalParam();
		param.setPersonScope(personScope);
		param.setWelfarepayerIds(welfarepayerIds);
		param.setAdminorgIds(adminorgIds);
		param.setSinsurfileIds(sinsurfileIds);
		param.setWelfareTypeIds(welfareTypeIds);
		param.setRepayPeriodIds(repayPeriodIds);
		param.setPayPeriodId(payPeriodId);
		param.setRepayReason(repayReason);
		param.setCalSource("form");
		param.setCheckRightAppId(SITPermissionServiceHelper.getCheckRightAppId(getView(),
				"2AXKDRPJUQ77"));
		// Records the page id of the parent view, the same view that later shows the loading form.
		param.setPageId(getView().getParentView().getPageId());

		// 二开自定义险种属性（通过缓存传递）
		String insurancePropIdsStr = getPageCache().get(INSURANCE_PROP_IDS);
		// Optional override: a Base64-serialized List<Long> in this page cache under
		// insurancePropIds; an empty list leaves the param unset.
		if (!SITStringUtils.isEmpty(insurancePropIdsStr)) {
			List<Long> customPropIds = SerializationUtils.deSerializeFromBase64(insurancePropIdsStr);
			if (!customPropIds.isEmpty()) {
				log.info("使用二开自定义险种属性, insurancePropIds={}", customPropIds);
				param.setInsurancePropIds(customPropIds);
			}
		}

		// 二开自定义补缴计算规则 JSON
		String repayCalRulesStr = getPageCache().get("repayCalRules");
		// Optional override: any non-empty string cached under repayCalRules is passed on as is.
		if (!SITStringUtils.isEmpty(repayCalRulesStr)) {
			log.info("使用二开自定义补缴计算规则");
			param.setRepayCalRules(repayCalRulesStr);
		}

		// 先初始化计算记录
		RePayCalService rePayCalService = new RePayCalService();
		// initCalculation runs on this thread so the record id exists before the task starts and
		// can be handed to the loading form.
		final Long recordId = rePayCalService.initCalculation(param);

		// 提交异步计算任务
		SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
			try {
				rePayCalService.calculate(param);
			} catch (Exception e) {
				log.error("批量补缴计算异步任务异常, recordId={}", recordId, e);
			}
		});
		// 打开加载页面
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hcsi_loadingcalculation");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("calType", "repay");
		showParameter.setCustomParam("recordId", String.valueOf(recordId));
		// calType is written into the parent's page cache as well as passed as a custom param.
		getView().getParentView().getPageCache().put("calType", "repay");
		getView().getParentView().showForm(showParameter);
		// Pushes the parent view's queued actions, the showForm among them, before this dialog
		// closes.
		getView().sendFormAction(getView().getParentView());
		// Set before close so beforeClosed lets the close through without the unsaved-change
		// prompt.
		getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
		getView().close();
	}

	/*
	 * 从多选基础资料字段中收集基础资料ID
	 */
	private Set<Long> collectMulBasedataIds(DynamicObject dataEntity, String fieldKey) {
		// Each entry wraps the chosen record under fbasedataid; null entries are skipped and
		// duplicates collapse in the set. A missing field yields an empty set, never null.
		Set<Long> ids = new HashSet<>(16);
		DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(fieldKey);
		if (collection != null) {
			for (DynamicObject entry : collection) {
				DynamicObject basedata = entry.getDynamicObject("fbasedataid");
				if (basedata != null) {
					ids.add(basedata.getLong("id"));
				}
			}
		}
		return ids;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Prompts only when the flag is unset and the model has changes; the close is cancelled
		// here and repeated from confirmCallBack.
		if (SITStringUtils.isEmpty(getPageCache().get(CALLBACKID_CONTINUE_CLOSE)) && getModel().getDataChanged()) {
			e.setCancel(true);
			BizChangedHelper.showConfirm(this, getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
				&& CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
			// Setting the flag first lets the repeated close pass beforeClosed.
			getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
			getView().close();
		}
	}

	private void toggleFieldVisibility(String scope) {
		// Exactly one selector is shown and mandatory for the scope values welfarepayer, adminorg
		// and sinsurfile; any other value hides all three.
		boolean showWelfarepayer = "welfarepayer".equals(scope);
		boolean showAdminorg = "adminorg".equals(scope);
		boolean showSinsurfile = "sinsurfile".equals(scope);
		// 福利缴纳公司
		MulBasedataEdit welfarepayerCtrl = getControl(KEY_WELFAREPAYER_MUL);
		welfarepayerCtrl.setMustInput(showWelfarepayer);
		getView().setVisible(showWelfarepayer, new String[] { KEY_WELFAREPAYER_MUL });
		// 行政组织
		MulBasedataEdit adminorgCtrl = getControl(KEY_ADMINORG_MUL);
		adminorgCtrl.setMustInput(showAdminorg);
		getView().setVisible(showAdminorg, new String[] { KEY_ADMINORG_MUL });
		// 社保档案
		MulBasedataEdit sinsurfileCtrl = getControl(KEY_SINSURFILE_MUL);
		sinsurfileCtrl.setMustInput(showSinsurfile);
		getView().setVisible(showSinsurfile, new String[] { KEY_SINSURFILE_MUL });
	}
}
