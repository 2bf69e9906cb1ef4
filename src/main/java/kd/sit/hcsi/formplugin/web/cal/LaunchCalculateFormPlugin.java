/*
 * Drives the dialog that launches a social insurance calculation. When it opens, it fills in the
 * period, welfare types and payers from the user's last saved selection, or selects all domestic
 * welfare types if nothing was saved. OK checks the form and invokes the start operation.
 * beforeDoOperation attaches a unique cache key to that operation's option, and afterDoOperation
 * reads and removes the special-files map stored under that key. afterDoOperation then rechecks
 * permission, seeds a progress cache, starts the check thread in the background, hands the
 * progress key to the parent view and closes the dialog.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalCheckThread;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 社保计算下：发起计算页面
 *
 */
public final class LaunchCalculateFormPlugin extends SITBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(LaunchCalculateFormPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String KEY_SINSURPERIOD = "sinsurperiod";
    /**
     * The same key is invoked from click and matched in both beforeDoOperation and
     * afterDoOperation, so all three must stay in step.
     */
    private static final String OP_START_CAL = "donothing_startcal";
    /**
     * This callback id is passed to the confirm box in beforeClick and compared in
     * confirmCallBack; the two uses must match.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "cotinue_close";
    private static final String MUL_WELFAREPAYER = "mulwelfarepayer";

    /**
     * The setting key read below holds the previous launch as a JSON LaunchCalculateVo.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        //如果用户配置中有最近一次保存的选择，则默认为之前选择的，否则默认选上所有国内福利类型
        long currUserId = RequestContext.get().getCurrUserId();
        // 获取用户级别的配置
        String lastSelection = UserConfigServiceHelper.getSetting(currUserId, "LaunchCalculatePluginLastSelection");
        // An empty setting means no launch has been saved yet, so the default of every domestic
        // welfare type applies and no period or payer is preset.
        if (StringUtils.isEmpty(lastSelection)) {
            // 所有国内福利类型默认选上
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            setMultiPropValues("welfaretype", welfareTypeIdList);
        } else {
            LaunchCalculateVo launchCalculateVo = SerializationUtils.fromJsonString(lastSelection, LaunchCalculateVo.class);
            long periodId = launchCalculateVo.getPeriodId();
            // A period id of zero is treated as no saved period, and the field is left blank.
            if (periodId != 0) {
                getModel().setValue(KEY_SINSURPERIOD, periodId);
            }

            // 填充福利类型时，只回填中国福利类型
            Collection<Long> welfareTypeIdList = SocialInsuranceCalHelper.getChineseWelfareTypeIdList(launchCalculateVo.getWelfareTypes());
            setMultiPropValues("welfaretype", welfareTypeIdList);

            // 按数据权限过滤福利费用承担方
            Set<Long> welfarePayers = launchCalculateVo.getWelfarePayers();
            if (!CollectionUtils.isEmpty(welfarePayers)) {
                // The saved payer ids are intersected with the user's current data permission.
                // Only the ids the query returns are restored, so a payer the user can no longer
                // access is silently left out.
                QFilter filter = AuthorizedQFilterHelper.welfarePayerDataAuthFilter(
                        getCheckRightAppId("2AXKDRPJUQ77"),
                        "hcsi_sinsurtask", "donothing_launchcal");
                filter.and("id", "in", welfarePayers);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
                DynamicObject[] payers = serviceHelper.queryOriginalArray("id", new QFilter[]{filter});
                // If none of the saved payers passes the filter, the payer field stays empty and
                // OK will later reject the form.
                if (!ArrayUtils.isEmpty(payers)) {
                    setMultiPropValues(MUL_WELFAREPAYER,
                            Arrays.stream(payers).map(ele -> ele.getLong("id")).collect(Collectors.toList()));
                }
            }
        }
        // 更新缓存
        getModel().updateCache();
    }

    /**
     * Appends one row per id to a multi-basedata collection, setting each row's fbasedataid_id.
     * Existing rows are not cleared, so calling it twice for the same property adds the ids twice.
     * An empty collection adds nothing.
     */
    private void setMultiPropValues(String propName, Collection<Long> propValues) {
        if (!CollectionUtils.isEmpty(propValues)) {
            DynamicObjectCollection propRows = this.getModel().getDataEntity().getDynamicObjectCollection(propName);
            for (Long propValue : propValues) {
                propRows.addNew().set("fbasedataid_id", propValue);
            }
        }
    }

    /**
     * Registers click listeners for both buttons so beforeClick and click receive them. It also
     * adds F7 listeners for the period and payer fields so beforeF7Select can filter their
     * lookups.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Button btnOk = this.getControl(BTN_OK);
        btnOk.addClickListener(this);
        Button btnCancel = this.getControl(BTN_CANCEL);
        btnCancel.addClickListener(this);

        BasedataEdit periodEdit = this.getControl(KEY_SINSURPERIOD);
        periodEdit.addBeforeF7SelectListener(this);

        MulBasedataEdit welfarePayperEdit = this.getControl(MUL_WELFAREPAYER);
        welfarePayperEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String fieldKey = event.getProperty().getName();

        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();

        // Field keys other than the period and the payer leave the lookup unfiltered.
        switch (fieldKey) {
            case KEY_SINSURPERIOD:
                // Period lookups list only periods whose periodtype equals this fixed value.
                QFilter qFilter = new QFilter("periodtype", "=", 1010L);
                param.getListFilterParameter().setFilter(qFilter);
                break;
            case MUL_WELFAREPAYER:
                // The payer lookup uses the same app, entity and operation triple as the
                // permission filter in afterCreateNewData, so the lookup and the restored values
                // agree.
                SocialInsuranceCalHelper.setWelfarePayerF7Filter(param, getCheckRightAppId("2AXKDRPJUQ77"),
                        "hcsi_sinsurtask", "donothing_launchcal");
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_CANCEL:
                IDataModel dataModel = getModel();
                String changeDesc = null;
                // The change description is read only when the model reports a change; otherwise
                // it stays null and the dialog closes at once.
                if (dataModel.getDataChanged()) {
                    changeDesc = dataModel.getChangeDesc();
                }
                if (SITStringUtils.isNotEmpty(changeDesc)) {
                    //如果有改变数据，则提示
                    BizChangedHelper.showConfirm(this, changeDesc, CALLBACKID_CONTINUE_CLOSE, null);
                    // The click is cancelled so the dialog stays open until the user answers the
                    // confirm box. confirmCallBack closes it only on Yes.
                    evt.setCancel(true);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {

        Control source = (Control) evt.getSource();

        String key = source.getKey();

        // OK only checks that a period and at least one payer are filled. The operation itself is
        // started through invokeOperation, so the before and after operation hooks run.
        if (BTN_OK.equals(key)) {
            //校验
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObject periodDy = dataEntity.getDynamicObject(KEY_SINSURPERIOD);
            DynamicObjectCollection welfarePayers = dataEntity.getDynamicObjectCollection(MUL_WELFAREPAYER);
            if (HRObjectUtils.isEmpty(periodDy)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“社保期间”。",
                                "LaunchCalculatePlugin_6",
                                "sit-hcsi-formplugin", new Object[0]));
                return;
            } else if (CollectionUtils.isEmpty(welfarePayers)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“实际参保单位”。",
                                "LaunchCalculatePlugin_7",
                                "sit-hcsi-formplugin", new Object[0]));
                return;
            }
            this.getView().invokeOperation(OP_START_CAL);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_START_CAL.equals(formOperate.getOperateKey())) {
            // 使用cache缓存大批量的specialFilesMap
            String uuId = UUID.randomUUID().toString();
            formOperate.getOption().setVariableValue(
                    "SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY",
                    "SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY" + "_" + uuId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_START_CAL:
                OperationResult operationResult = args.getOperationResult();
                // A null result is treated as success; only a result that reports failure stops
                // the launch here.
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                //检查是否有“发起计算”的分级权限
                boolean hasPerm = SITPermissionServiceHelper.hasPerm(getCheckRightAppId("2AXKDRPJUQ77"),
                        "hcsi_sinsurtask", "2M770AGHBQTT");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("对不起，您的“社保计算”发起计算权限已发生变更，无法继续操作，请重新打开页面。",
                            "LaunchCalculatePlugin_5", "sit-hcsi-formplugin", new Object[0]));
                    return;
                }

                // This UUID is separate from the special-files key. It names the progress cache
                // written by initCache and is the value returned to the parent.
                String cacheUUID = UUID.randomUUID().toString();
                DynamicObject launchDyObj = getModel().getDataEntity();
                DynamicObject periodDy = launchDyObj.getDynamicObject(KEY_SINSURPERIOD);
                DynamicObjectCollection welfarePayers = launchDyObj.getDynamicObjectCollection(MUL_WELFAREPAYER);
                long periodId = periodDy.getLong("id");
                List<Long> selectedInsuredCompanyIds = welfarePayers.stream().map(welfarePayer -> welfarePayer.getLong("fbasedataid_id")).collect(Collectors.toList());
                DynamicObjectCollection welfareTypes = (DynamicObjectCollection) this.getModel().getValue("welfaretype");
                Set<Long> welfareTypeIdSet = welfareTypes.stream().map(welfareType -> welfareType.getLong("fbasedataid_id")).collect(Collectors.toSet());

                // The total equals the number of selected payers. For example, three payers give
                // totalCount 3, with successCount and failCount both 0.
                initCache(cacheUUID, selectedInsuredCompanyIds.size());

                LOGGER.info("SIT_HCSI_SINSURTASK LaunchCalculateFormPlugin.afterDoOperation, begin op is donothing_launchcal");

                // 使用 formOperate option中的VariableValue 获取从缓存中获取大批量的 companySpecialFilesMap
                FormOperate formOperate = (FormOperate) args.getSource();
                Map<Long, Collection<Long>> companySpecialFilesMap = null;
                String specialFilesCacheKeyStr = formOperate.getOption().getVariableValue(
                        "SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY", "");
                // A missing key or a missing cached value leaves companySpecialFilesMap null, and
                // the thread is then started with null.
                if (HRStringUtils.isNotEmpty(specialFilesCacheKeyStr)) {
                    try {
                        IHRAppCache appCache = HRAppCache.get(specialFilesCacheKeyStr);
                        String specialFilesStr = appCache.get("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY", String.class);
                        if (HRStringUtils.isNotEmpty(specialFilesStr)) {
                            companySpecialFilesMap = SerializationUtils.deSerializeFromBase64(specialFilesStr);
                        }
                        // The entry is removed after it is read, so the cached map is consumed by
                        // this launch only.
                        appCache.remove("SIT_HCSI_SINSURTASK_SPECIAL_FILES_CACHE_KEY");
                    } catch (Exception e) {
                        LOGGER.error("LaunchCalculateFormPlugin deserialize specialFilesMap error", e);
                        // Any read or deserialization failure is logged and rethrown as a
                        // KDBizException. This aborts the launch before the thread starts and
                        // before the dialog closes.
                        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                    }
                }

                // The calculation check runs once on the named pool and receives the current
                // RequestContext, so it runs with the launching user's context. Copying the payer
                // ids into a HashSet removes any duplicates.
                ThreadPools.executeOnce("sit-socialinsurancecalcheck",
                        new SocialInsuranceCalCheckThread(cacheUUID, periodId, new HashSet<>(selectedInsuredCompanyIds),
                                welfareTypeIdSet, RequestContext.get(), launchDyObj,
                                companySpecialFilesMap));
                Map<String, String> returnData = new HashMap<>(1);
                // The parent receives only the progress-cache UUID. The dialog closes right away
                // and does not wait for the background thread.
                returnData.put("cacheUUID", cacheUUID);
                getView().returnDataToParent(returnData);
                getView().close();
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the unsaved-changes prompt from beforeClick closes the dialog; any
        // other answer or callback id leaves it open.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && CALLBACKID_CONTINUE_CLOSE.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    /**
     * Seeds the progress cache named socialCalParam_ plus the UUID with the total and zeroed
     * success and failure counters, and records the parent page id when a parent view exists. It
     * is called before the thread starts, so the cache already exists once the thread is running.
     */
    private void initCache(String cacheUUID, int totalCount) {
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        appCache.put("totalCount", totalCount);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
        if (this.getView() != null && this.getView().getParentView() != null) {
            appCache.put("pageId", this.getView().getParentView().getPageId());
        }
    }
}
