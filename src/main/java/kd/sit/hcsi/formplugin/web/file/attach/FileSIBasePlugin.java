/*
 * Drives the social-insurance payment-base card, whose "entryentity" grid holds one row per
 * welfare type with personal and company payment bases for the insurance file passed in the
 * "sinsurfile" custom parameter. When the card binds, stored bases are loaded into the grid, limit
 * fields are filled from the file's standard, and bases are cleared where the row is not insured
 * or the welfare type's attribute settings disallow them. Toolbar items add welfare types through
 * a list picker, delete rows, cancel, open the history list, or start a modal base calculation
 * whose result is merged back in closedCallBack. Saving runs in two passes: beforeDoOperation
 * checks limits and asks for confirmation, confirmCallBack re-invokes save with a flag set, then
 * afterDoOperation builds new base records and submits them in one transaction. Many methods
 * repeat one step: query a map of welfare type id to attribute id to enabled flag, then enable,
 * disable or null the two base fields on each row.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.hcsi.business.file.attach.SIBaseService;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * <p>
 *     缴纳基数卡片界面插件
 * </p>
 */
public final class FileSIBasePlugin extends SITBaseFormPlugin {

    /**
     * 生成缴费基数
     */
    private static final String DONOTHING_CREATE_BASE = "donothing_create_base";

    /**
     * Operations use the donothing_ keys, while toolbar items use these advbar_ keys;
     * beforeDoOperation shows this item when editing starts.
     */
    private static final String ADVBAR_CREATE_BASE = "advbar_create_base";

    /**
     * 修改
     */
    private static final String DONOTHING_MODIFY = "donothing_modify";


    /**
     * Hidden when editing starts and shown again by showCancelPage, so only one of modify and the
     * edit items is offered at a time.
     */
    private static final String ADVBAR_MODIFY = "advbar_modify";


    /**
     * 保存
     */
    private static final String DONOTHING_SAVE = "donothing_save";

    /**
     * Toolbar save item, shown together with the other edit items when the modify operation runs.
     */
    private static final String ADVBAR_SAVE = "advbar_save";


    /**
     * Opens the welfare type picker; its result comes back to closedCallBack under
     * ADVBAR_ADDWELFARETYPE_CLOSEBACK.
     */
    private static final String ADVBAR_ADDWELFARETYPE = "advbar_addwelfaretype";

    /**
     * 添加社保回调ID
     */
    private static final String ADVBAR_ADDWELFARETYPE_CLOSEBACK = "advbar_addwelfaretypecloseback";

    /**
     * 删除按钮
     */
    private static final String ADVBAR_DELETE = "advbar_delete";

    /**
     * 取消
     */
    private static final String ADVBAR_CANCEL = "advbar_cancel";

    /**
     * 查看修改历史按钮名称
     */
    private static final String ADVBAR_VIEWHIS = "advbar_viewhis";

    /**
     * 页面缓存中存放缴纳基数条数的key
     */
    private static final String SIBASES_LENGTH = "sIBasesLength";

    /**
     * Toolbar clicks reach itemClick only because the "advtoolbar" listener is registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏按钮监听
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void addClickListeners(String... clickControls) {
        super.addClickListeners(clickControls);
    }

    /**
     * 社保档案列表<br>
     * 0. 初始化页面基础数据<br>
     * 1. 获取缴纳福利类型数据<br>
     * 2. 设置缴纳基数<br>
     * 3. 设置提示信息<br>
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Must run before the grid is read, because it creates the grid rows from the stored base
        // records of this file.
        buildEntry();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The ids come from the rows that buildEntry has just created; the query asks only for the
        // personal and company base attributes, giving welfare type id to attribute id to enabled
        // flag.
        Set<Long> welfareTypeIds = this.getWelfareTypeIds();
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
            .queryInsuranceTypeAttrSetting(welfareTypeIds,
                Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

        // Order matters: bases are cleared per row first, then setBottomTopBase fills the limit
        // fields for the current date, then setWelfareTypeInsuranceTypeAttrNull repeats the
        // clearing rule on the finished rows.
        for (DynamicObject dynamicObject : entryEntity) {
            // 如果未参保，则清空缴纳基数
            // 如果已参保，则根据福利类型的设置清空不可用的缴纳基数
            clearBases(welfareTypeInsuranceTypeAttrMap, dynamicObject);
        }

        // 设置缴费基数的上下限
        this.setBottomTopBase();

        // 根据福利类型的设置清空缴纳基数
        this.setWelfareTypeInsuranceTypeAttrNull();


        // The service returns prompt id mapped to prompt content for this form's entity name, the
        // "hintap" control and the current data; an empty map leaves the hint unchanged.
        Map<Long, String> promptMap =
            (Map)SITMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptIdAndContent",
                new Object[] {this.getModel().getDataEntityType().getName(), "hintap", this.getModel().getDataEntity()});

        // Each prompt is written to the hint control by id. After that the changed flag is reset,
        // because the clearing and limit filling above altered the model, and the cancel item
        // reads getDataChanged to decide whether to warn about changes the user never made.
        Hint hintAp = this.getControl("hintap"); // 按控件标识
        promptMap.forEach(hintAp::setContent);

        // 重置数据变更状态
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so that the toolbar hiding by parent status is applied to the form as
        // finally shown.
        super.afterBindData(e);
        // 关联档案状态为B或E时隐藏工具栏
        this.setAdvToolBarVisible();
    }

    /**
     * 属性变化事件
     *
     * 处理字段之间的关系 [已参保]
     *
     * @param evt 属性变化事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        // Only a change to "insured" is handled; the first change entry is read as the row being
        // edited, and its new value is cast to Boolean.
        ChangeData[] changeSet = evt.getChangeSet();
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "insured":
                this.insuredPropertyChange((Boolean) changeSet[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * 操作之前<br>
     * 1. 执行[修改] 时，控制缴纳基数的可用状态及按钮显示 <br>
     * 2. 执行[保存] 之前，校验表单 <br>
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs arg) {
        super.beforeDoOperation(arg);

        // The operation key picks the branch; the option carries the flag that confirmCallBack
        // sets on a confirmed second save.
        FormOperate formOperate = (FormOperate) arg.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case DONOTHING_SAVE:
                // An empty grid skips the limit check and lets the save go on.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if (entryEntity.isEmpty()) {
                    return;
                }
                // Limits are refreshed first so the check compares against the standard values for
                // today, not values loaded earlier.
                this.setBottomTopBase();
                // 校验上下限
                Boolean saveConfirmed = operateOption.tryGetVariableValue(DONOTHING_SAVE, new RefObject());
                if (!saveConfirmed) {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    List<String> errorMessage = validateTopBottomBase(dataEntity);

                    // Every out-of-range message is joined with line breaks into the confirm's
                    // detail text.
                    if (!errorMessage.isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String msg : errorMessage) {
                            stringBuilder.append(msg);
                            stringBuilder.append('\n');
                        }
                        // The save is cancelled and a confirm is shown whose callback id is the
                        // operation key, so confirmCallBack's DONOTHING_SAVE branch receives the
                        // answer.
                        arg.setCancel(true);
                        this.getView().showConfirm(ResManager.loadKDString("缴费基数超出参保标准上下限范围，社保计算时将按上/下限进行计算，是否确认保存?", "SIBasePlugin_0",
                            "sit-hcsi-formplugin", new Object[0]), stringBuilder.toString(), MessageBoxOptions.OKCancel,
                            ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
                        return;
                    }
                }
                break;
            // Modify changes both the view status and the show parameter status to edit, then
            // enables base fields by welfare type settings before showing the edit items and
            // hiding modify.
            case DONOTHING_MODIFY:
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                // 根据福利类型的设置启用字段
                this.setWelfareTypeInsuranceTypeAttrEnable();

                this.getView().setVisible(true, ADVBAR_CREATE_BASE, ADVBAR_SAVE, ADVBAR_ADDWELFARETYPE, ADVBAR_DELETE,
                        ADVBAR_CANCEL);

                this.getView().setVisible(false, ADVBAR_MODIFY);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            // Opens the single-file base calculator as a modal with the file id; its close returns
            // to closedCallBack under "baseCal", which passes the result to afterSIBaseCal.
            case DONOTHING_CREATE_BASE:
                Long fileId = this.getSinSurFileId();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParam("sinSurFileId", fileId);
                parameter.setFormId("hcsi_genbasesingle");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "baseCal"));
                this.getView().showForm(parameter);
                break;
            case DONOTHING_SAVE:
            	// A save that the framework reports as failed stops here, so no base records are
            	// built; a null result is treated as success.
            	if(operationResult != null && !operationResult.isSuccess()){
            		break;
            	}

                this.saveBaseData(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case ADVBAR_ADDWELFARETYPE:
                // The picker is multi-select and lists only welfare types with status "C", enabled
                // "1", and not already present in the grid, so a type cannot be added twice this
                // way.
                ListShowParameter showParam =
                    ShowFormHelper.createShowListForm("sitbs_welfaretype", true);
                Set<Long> welfareTypeIds = this.getWelfareTypeIds();
                QFilter filter = new QFilter("status", "=", "C");
                filter.and("enable", "=", "1");
                filter.and("id", "not in", welfareTypeIds);
                showParam.getListFilterParameter().setFilter(filter);
                showParam.setCloseCallBack(new CloseCallBack(this, ADVBAR_ADDWELFARETYPE_CLOSEBACK));
                this.getView().showForm(showParam);
                break;
            case ADVBAR_DELETE:
                // Selected rows are read from the client grid state; with none selected a tip is
                // shown and nothing is deleted.
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
                if(rowIndexs.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FileSIBasePlugin_2","sit-hcsi-formplugin", new Object[0]));
                    return;
                }
                // Deletion shifts the indexes of later rows, so the enable state of the base
                // fields is applied again to every row.
                this.getModel().deleteEntryRows("entryentity", rowIndexs);
                this.setWelfareTypeInsuranceTypeAttrEnable();
                break;
            case ADVBAR_CANCEL:
                IDataModel dataModel = this.getModel();
                IFormView view = this.getView();
                String desc = "";
                // With unsaved changes the helper is given the change description; with none the
                // card goes straight back to view mode.
                if (dataModel.getDataChanged()) {
                    desc = dataModel.getChangeDesc();
                    SIBaseHelper.showChangeForm(view, this, desc);
                }else {
                    this.showCancelPage();
                }
                break;
            case ADVBAR_VIEWHIS:
                // The history list is filtered to this file's base records, and its page id is
                // built from this page's id plus a fixed suffix.
                ListShowParameter sIBaseListForm = SIBaseHelper.getSIBaseListForm();
                QFilter sinSurFileQFilter = new QFilter("sinsurfile", "=", this.getSinSurFileId());
                sIBaseListForm.getListFilterParameter().setFilter(sinSurFileQFilter);
                sIBaseListForm.setPageId(this.getView().getPageId() + "sIBaseListForm");
                this.getView().showForm(sIBaseListForm);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ADVBAR_ADDWELFARETYPE_CLOSEBACK:
                // The picker returns null when closed without a choice, and nothing is added.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                if (selectedRows == null) {
                    return;
                }

                // A LinkedHashSet keeps the picker's order, which is the order addSIBaseToEntry
                // appends the new rows.
                Set<Long> welfareTypeIds = new LinkedHashSet<Long>(selectedRows.size());
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    welfareTypeIds.add((Long)listSelectedRow.getPrimaryKeyValue());
                }

                this.addSIBaseToEntry(welfareTypeIds);

                // Read again after rows are appended, so the new rows are in the collection that
                // the loop below walks.
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

                // 查询福利类型的参保属性设置
                Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                    Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

                // Only rows whose type was just picked and has an attribute map entry are marked
                // insured; rows already in the grid keep their value. The grid is refreshed with
                // updateView after endInit.
                this.getModel().beginInit();
                for (int index = 0; index < entryEntity.size(); index++) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    long welfareTypeId = dynamicObject.getLong("welfaretype.id");
                    if (welfareTypeIds.contains(welfareTypeId)) {
                        Map<Long, Boolean> attrEnableMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                        if (attrEnableMap != null) {
                            this.getModel().setValue("insured", Boolean.TRUE, index);
                        }
                    }
                }
                this.setBottomTopBase();
                this.getModel().endInit();
                this.getView().updateView("entryentity");

                // 根据福利类型的设置启用字段
                this.setWelfareTypeInsuranceTypeAttrEnable();
                break;
            case "baseCal":
                // A null result means the calculator closed without returning data.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> calResult = (Map<String, Object>)returnData;
                this.afterSIBaseCal(calResult);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {
            case DONOTHING_SAVE:
                // On Yes the save is invoked again with the DONOTHING_SAVE variable in a fresh
                // option; beforeDoOperation then finds the variable and skips the limit confirm.
                // On any other answer the save stays cancelled.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DONOTHING_SAVE, "true");
                    this.getView().invokeOperation(DONOTHING_SAVE, operateOption);
                }
                break;
            case "continue_close":
                // On Yes the changed flag is cleared before switching to view mode, so the
                // discarded edits are not reported again.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.getModel().setDataChanged(false);
                    this.showCancelPage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取社保档案参数
     *
     * @return 社保档案ID
     */
    private Long getSinSurFileId() {
        // Returns 0 when the parameter is absent, and callers then query with file id 0.
        Long sinSurFileId = this.getView().getFormShowParameter().getCustomParam("sinsurfile");
        if (sinSurFileId == null) {
            return 0L;
        }
        return sinSurFileId;
    }

    /**
     * 是否已经缴纳社保 <br>
     * 如果未参保，则清空缴纳基数
     * 如果已参保，则根据福利类型的设置清空不可用的缴纳基数
     *
     * 已参保 [insured]
     * 缴纳基数（个人）[PAY_BASE_OF_EMPLOYEE]
     * 缴纳基数（公司）[PAY_BASE_OF_COMPANY]
     *
     * @param welfareTypeInsuranceTypeAttrMap
     * @param dynamicObject
     */
    private void clearBases(Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap, DynamicObject dynamicObject) {
        // An uninsured row loses both bases. An insured row keeps a base only when its welfare
        // type's flag for that attribute is true; the map must hold an entry for the row's type
        // with both attribute ids. Example: employee flag true and company flag false clears only
        // the company base.
        if (!dynamicObject.getBoolean("insured")) {
            dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
            dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
        } else {
            long welfareTypeId = dynamicObject.getLong("welfaretype.id");
            Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
            }
            if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
            }
        }
    }

    /**
     * 已缴纳基数构造
     *
     */
    private void buildEntry() {
        // Rows are created only when the file has stored base records; the count is put in the
        // page cache as a string even when it is zero.
        DynamicObject[] sIBases = SIBaseHelper.getsIBases(this.getSinSurFileId());
        if (sIBases.length > 0) {
            List<String> sIBaseFields = SIBaseHelper.getsIBaseFields();
            // Only fields that are both listed by getsIBaseFields and present as grid columns are
            // copied into the new rows.
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            List<FieldEdit> entryFields = entryGrid.getFieldEdits();
            TableValueSetter tableValueSetter = this.batchCreateNewEntryRow(sIBases, sIBaseFields, entryFields);

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", tableValueSetter);
            model.endInit();
            this.getView().updateView("entryentity");
        }
        this.getView().getPageCache().put(SIBASES_LENGTH, String.valueOf(sIBases.length));
    }

    /**
     * 社保计算完成后续处理 <br>
     * 1. 校验错误信息提示 <br>
     * 2. 设置页面数据 <br>
     * 3. 回填父界面<br>
     *
     * @param calResult 计算结果
     */
    private void afterSIBaseCal(Map<String, Object> calResult) {
        // An error JSON takes precedence over data: it is an object keyed by file id as a string,
        // so for file 123 the text under key "123" is shown on the parent view and the grid is
        // left unchanged.
        if (calResult == null) return;

        String errMsgJsonStr = (String)calResult.get("errMsg");
        Map<Long, Map<Long, BigDecimal>> baseMap = (Map)calResult.get("data");
        IFormView parentView = this.getView().getParentView();

        if (SITStringUtils.isNotEmpty(errMsgJsonStr)) {
            JSONObject errMsgJson = JSONObject.parseObject(errMsgJsonStr);
            String sinSurFileIdStr = this.getSinSurFileId() + "";
            String errMsg = errMsgJson.getString(sinSurFileIdStr);
            parentView.showErrorNotification(errMsg);
        } else if (baseMap != null) {
            Date startDate = (Date)calResult.get("startdate");
            parentView.showSuccessNotification(ResManager.loadKDString("计算成功。", "FileSIBasePlugin_0", "sit-hcsi-formplugin", new Object[0]));
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();

            // 增加社保
            DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The ids already in the grid are collected first; Set.add returns true only for an id
            // not yet present. Example: grid types {1, 2} and result keys {2, 3} give
            // newWelfareTypeIds {3} and welfareTypeIds {1, 2, 3}.
            Set<Long> welfareTypeIds = new LinkedHashSet<>(entryCollection.size());

            for (DynamicObject dynamicObject : entryCollection) {
                welfareTypeIds.add(dynamicObject.getLong("welfaretype.id"));
            }

            Set<Long> newWelfareTypeIds = new LinkedHashSet<>(baseMap.size());
            for (Long welfareTypeId : baseMap.keySet()) {
                if (welfareTypeIds.add(welfareTypeId)) {
                    newWelfareTypeIds.add(welfareTypeId);
                }
            }

            // Rows for types found only in the result are appended before the values are written,
            // so every result key has a row.
            this.addSIBaseToEntry(newWelfareTypeIds);

            // 为社保增加缴费基数
            entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
                    .queryInsuranceTypeAttrSetting(welfareTypeIds,
                            Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

            for (int index = 0; index < entryCollection.size(); index++) {
                DynamicObject entry = entryCollection.get(index);
                long welfareTypeId = entry.getLong("welfaretype.id");
                Map<Long, BigDecimal> sIBaseResult = baseMap.get(welfareTypeId);
                // Rows whose type is missing from the result or from the attribute map are left as
                // they are. Otherwise each base is written only when its attribute flag is
                // non-null and true, and the row always gets the result's start date and insured
                // set to true.
                if (sIBaseResult != null) {
                    BigDecimal personValue = sIBaseResult.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId());
                    BigDecimal companyValue = sIBaseResult.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId());
                    Map<Long, Boolean> attrEnableMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                    if (attrEnableMap != null) {
                        if (attrEnableMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()) != null
                                && attrEnableMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                            this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), personValue, index);
                        }
                        if (attrEnableMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()) != null
                                && attrEnableMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                            this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), companyValue, index);
                        }
                        this.getModel().setValue("startdate", startDate, index);
                        this.getModel().setValue("insured", Boolean.TRUE, index);
                    }
                }
            }
            // Limits are filled for the new rows before endInit, then the grid is refreshed and
            // the enable state applied.
            this.setBottomTopBase();
            model.endInit();
            this.getView().updateView("entryentity");
            this.setWelfareTypeInsuranceTypeAttrEnable();
        }

        // Pushes the parent view's queued notification to the client; it runs on the error path,
        // the success path, and when neither errors nor data are present.
        this.getView().sendFormAction(parentView);
    }

    /**
     *
     * 批量新建行 <br>
     * @param sIBases 缴纳基数数据 <br>
     * @param sIBaseFields 从缴纳基数带入的字段 <br>
     * @param entryFields 分录的字段 <br>
     * @return
     */
    private TableValueSetter batchCreateNewEntryRow(DynamicObject[] sIBases, List<String> sIBaseFields, List<FieldEdit> entryFields) {
        // For each base record every matching grid field gets one value appended, so the n-th
        // value of each field belongs to the n-th record. Multi-basedata fields take the list of
        // "fbasedataid.id" values from the record's collection, basedata fields take the
        // referenced id via key plus ".id", and other fields take the raw value.
        TableValueSetter tableValueSetter = new TableValueSetter();
        for (DynamicObject sIBase : sIBases) {
            for (FieldEdit entryField : entryFields) {
                String key = entryField.getKey();
                if (sIBaseFields.contains(key)) {
                    if (entryField instanceof MulBasedataEdit) {
                        DynamicObjectCollection dynamicObjectCollection = sIBase.getDynamicObjectCollection(key);
                        List<Long> mulBaseDataEditIds = new ArrayList<>(dynamicObjectCollection.size());
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            mulBaseDataEditIds.add(dynamicObject.getLong("fbasedataid.id"));
                        }
                        tableValueSetter.addField(key, mulBaseDataEditIds);
                    } else if (entryField instanceof BasedataEdit) {
                        tableValueSetter.addField(key, sIBase.get(key + ".id"));
                    } else {
                        tableValueSetter.addField(key, sIBase.get(key));
                    }
                }
            }
        }
        return tableValueSetter;
    }

    /**
     * 设置缴费基数的上下限 <br>
     *
     */
    private void setBottomTopBase() {
        // Without a file version nothing is written, and the rows keep whatever limit values they
        // hold.
        Long sinSurFileId = getSinSurFileId();
        DynamicObject sinSurFileVersion = SIBaseHelper.querySinSurFileVersion(sinSurFileId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 分录的属性集合
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();

        // 参保属性标识与ID
        BiMap<String, Long> attrKeyAndIdBiMap = InsurTypeAttrEnum.getAttrKeyAndIdBiMap();

        // 移除分录中不存在的属性
        attrKeyAndIdBiMap.entrySet().removeIf(stringLongEntry -> !properties.containsKey(stringLongEntry.getKey()));

        // 去掉个人基数和企业基数
        attrKeyAndIdBiMap.remove(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
        attrKeyAndIdBiMap.remove(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());

        if (sinSurFileVersion != null) {
            // Standard values are queried for today's date and grouped by file version id, then
            // welfare type id, then attribute key.
            Map<Long, Map<Long, Map<String, Object>>> welfareTypeInsuranceTypeSystemValueMap =
                    SIBaseHelper.querySinsurFileRefStandardItem(sinSurFileVersion, sinSurFileVersion.getLong("sinsurstd.id"), new Date(), attrKeyAndIdBiMap);

            for (DynamicObject dynamicObject : entryEntity) {
                long sinsurFileVId = sinSurFileVersion.getLong("id");
                long welfareTypeId = dynamicObject.getLong("welfaretype.id");


                // A version or welfare type missing from the result falls back to an empty map, so
                // each remaining attribute field on that row is set to null.
                Map<String, Object> insurTypeMap = welfareTypeInsuranceTypeSystemValueMap.getOrDefault(sinsurFileVId, Collections.emptyMap())
                        .getOrDefault(welfareTypeId, Collections.emptyMap());
                attrKeyAndIdBiMap.forEach((key, id) -> {
                    dynamicObject.set(key, insurTypeMap.get(key));
                });
            }
        }
    }

    /**
     * 根据福利类型的设置控制缴纳基数字段的可用状态 <br>
     *
     */
    private void setWelfareTypeInsuranceTypeAttrEnable() {
        // The counter index tracks the row position in collection order, because setEnable
        // addresses the grid by row index.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 查询福利类型的参保属性设置
        Set<Long> welfareTypeIds = this.getWelfareTypeIds();
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
            .queryInsuranceTypeAttrSetting(welfareTypeIds,
                Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            // An insured row gets each base field enabled when its attribute flag is true;
            // otherwise that field is disabled and cleared. An uninsured row has both bases
            // cleared and disabled. The attribute map must hold the row's type with both ids.
            if (dynamicObject.getBoolean("insured")) {
                long welfareTypeId = dynamicObject.getLong("welfaretype.id");
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                    this.getView().setEnable(true, index, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
                } else {
                    this.getView().setEnable(false, index, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
                    dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
                }
                if (insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                    this.getView().setEnable(true, index, InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
                } else {
                    this.getView().setEnable(false, index, InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
                    dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
                }
            } else {
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
                this.getView().setEnable(false, index, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
                this.getView().setEnable(false, index, InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
            }
            index += 1;
        }
    }

    /**
     * 根据福利类型的设置清空缴纳基数 <br>
     * - 未参保或福利类型不可用的缴纳基数置空。<br>
     */
    private void setWelfareTypeInsuranceTypeAttrNull() {
        // Applies the same clearing rule as setWelfareTypeInsuranceTypeAttrEnable but leaves the
        // enable state of the fields untouched.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 查询福利类型的参保属性设置
        Set<Long> welfareTypeIds = this.getWelfareTypeIds();
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
                .queryInsuranceTypeAttrSetting(welfareTypeIds,
                        Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("insured")) {
                long welfareTypeId = dynamicObject.getLong("welfaretype.id");

                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())) {
                    dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
                }
                if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())) {
                    dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
                }
            } else {
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null);
                dynamicObject.set(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null);
            }
        }
    }

    /**
     * 添加社保到分录<br>
     * 1. 福利类型加载 <br>
     * 2. 增行 <br>
     * 3. 设置字段数据 <br>
     *
     * @param welfareTypeIds 福利类型
     */
    private void addSIBaseToEntry(Set<Long> welfareTypeIds) {

        // An empty set adds no rows.
        if (welfareTypeIds.size() <= 0) {
            return;
        }

        HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");

        // Welfare types are loaded with the properties from BaseDataHisHelper, and duplicate ids
        // in the loaded array keep the first object.
        DynamicObject[] welfareTypes =
            welfareTypeServiceHelper.load(BaseDataHisHelper.getSelectProperties("sitbs_welfaretype"),
                new QFilter[] {new QFilter("id", "in", welfareTypeIds)});

        Map<Long, DynamicObject> welfareTypeById =
            Arrays.stream(welfareTypes).collect(Collectors.toMap(welfareType -> welfareType.getLong("id"),
                welfareType -> welfareType, (v1, v2) -> v1));

        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        abstractFormDataModel.beginInit();

        // Creates as many rows as there are ids and returns their indexes; each row then gets its
        // welfare type in the set's iteration order, and an id that loaded nothing gets a null
        // welfare type.
        int[] rowIndexes = abstractFormDataModel.batchCreateNewEntryRow("entryentity", welfareTypeIds.size());

        int index = 0;
        for (Long welfareTypeId : welfareTypeIds) {
            this.getModel().setValue("welfaretype", welfareTypeById.get(welfareTypeId), rowIndexes[index++]);
        }
        abstractFormDataModel.endInit();

    }

    /**
     * 获取分录中的福利类型
     *
     * @return
     */
    private Set<Long> getWelfareTypeIds() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // A HashSet drops duplicates and order; callers use it only for queries and the picker's
        // "not in" filter.
        Set<Long> welfareTypeIds = new HashSet<Long>(entryEntity.size());

        for (DynamicObject dynamicObject : entryEntity) {
            welfareTypeIds.add(dynamicObject.getLong("welfaretype.id"));
        }
        return welfareTypeIds;
    }

    /**
     * 已参保值改变
     *
     * @param insured
     *
     */
    private void insuredPropertyChange(boolean insured) {
        // The edited row is taken as the first selected grid row.
        int currentRowIndex = this.getCurrentRowIndex();
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        // 福利类型.ID
        long welfareTypeId = dynamicObject.getLong("welfaretype.id");
        // 如果已参保 - 按福利类型设置启用字段
        if (insured) {
            // When insured, only the edit state of each base field is changed, following this
            // type's attribute flags; values cleared earlier are not restored.
            List<Long> welfareTypeIds = new ArrayList<>(10);
            welfareTypeIds.add(welfareTypeId);
            Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                    Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));

            Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
            this.getView().setEnable(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()),
                currentRowIndex, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
            this.getView().setEnable(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()),
                currentRowIndex, InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        } else {
            // When not insured, both bases are cleared through the model and then disabled
            // together.
            this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), null, currentRowIndex);
            this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), null, currentRowIndex);
            this.getView().setEnable(false, currentRowIndex, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),
                InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        }
    }

    /**
     * 获取当前行
     *
     * @return
     */
    public int getCurrentRowIndex() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        // Returns -1 when the grid has no selected row.
        if(rowIndexs.length==0){
            return -1;
        }
        return rowIndexs[0];
    }

    /**
     * 校验缴纳基数 <br>
     * - 取基于此福利档案相关的参保标准上下限，校验输入的缴费基数是否超出范围 <br>
     *
     * @param dataEntity 当前主表单数据
     * @return 校验错误信息
     */
    private List<String> validateTopBottomBase(DynamicObject dataEntity) {
        // The helper appends one message per out-of-range base, comparing the rows against the
        // limits linked to this file; an empty list means all bases are inside the limits.
        List<String> errorMessage = new ArrayList<>(10);

        // 1. 校验上下限
        long sinSurFileId = getSinSurFileId();

        // 关联社保档案
        DynamicObject sinSurFile = SIBaseHelper.querySinSurFile(sinSurFileId);

        // 2. 校验数据
        SIBaseHelper.validateTopBottomBase(errorMessage, dataEntity.getDynamicObjectCollection("entryentity"), sinSurFile);

        return errorMessage;
    }

    /**
     * 新增缴纳社保卡片操作后续处理
     *
     * @param formOperate 当前操作
     * @param errorMessages 社保缴纳卡片操作信息
     *
     */
    private void afterAddSIBases(FormOperate formOperate, List<String> errorMessages) {
        // No messages returns the card to view mode. Several messages open a result form titled
        // with the operation name; a single message is shown as a tip and the card stays in edit
        // mode.
        if (errorMessages.isEmpty()) {
            this.showCancelPage();
        } else {
            if (errorMessages.size() > 1) {
                FormShowParameter operationResultsParameter = SITShowFormServiceHelper
                    .getOperationResultParameter(formOperate.getOperateName().getLocaleValue(), ResManager.loadKDString("操作失败，失败原因：", "FileSIBasePlugin_1", "sit-hcsi-formplugin", new Object[0]), errorMessages);
                this.getView().showForm(operationResultsParameter);
            } else {
                this.getView().showTipNotification(errorMessages.get(0));
            }
        }
    }

    /**
     * 跳转到查看页面
     *
     */
    private void showCancelPage() {
        // Switches to view mode, shows the modify item again, and runs "refresh" on the form.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().setVisible(true, ADVBAR_MODIFY);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 设置工具栏状态 关联档案状态为B或E时工具栏不可见
     */
    private void setAdvToolBarVisible() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The toolbar is hidden only when "parentdatastatus" is the string "B" or "E"; a missing
        // or non-string value leaves it visible.
        Object sinSurFileStatus = customParams.get("parentdatastatus");
        if (sinSurFileStatus instanceof String
            && (HRStringUtils.equals("B", (String)sinSurFileStatus) || HRStringUtils.equals("E", (String)sinSurFileStatus))) {
            this.getView().setVisible(false, "advtoolbar");
        }
    }

    /**
     * 根据分录生成并保存缴纳基数
     */
    private void saveBaseData(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Long sinSurFileId = getSinSurFileId();
        // Without the file record a tip is shown and the card goes back to view mode.
        DynamicObject sinsurFileDy = HRBaseServiceHelper.create("hcsi_sinsurfile").loadDynamicObject(new QFilter("id", "=", sinSurFileId).toArray());
        if (sinsurFileDy == null) {
            this.getView().showTipNotification(HCSIErrInfoEnum.SI_BASE_FILE_NOT_EXIST.getErrInfo());
            showCancelPage();
            return;
        }
        // Only files in status "A" or "C" accept bases; otherwise a tip is shown and the card
        // stays in edit mode.
        if (!"A".equals(sinsurFileDy.getString("status")) && !"C".equals(sinsurFileDy.getString("status"))){
            this.getView().showTipNotification(HCSIErrInfoEnum.SI_BASE_FILE_NOT_EXIST_NOT_SAVE_OR_NOT_AUDITED.getErrInfo());
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<String> errorMessages = new ArrayList<>(entryEntity.size());
        // The display name of "hcsi_filesibase" prefixes every row error message.
        String entityDiscription =
                EntityMetadataCache.getDataEntityType("hcsi_filesibase").getDisplayName().getLocaleValue();
        HRBaseServiceHelper siBaseHelper = HRBaseServiceHelper.create("hcsi_sibase");
        //主键，行号
        Map<Long, Integer> baseIdMap = new LinkedHashMap<>(entryEntity.size());
        //行号，错误信息
        Map<Integer, String> indexErrMap = new LinkedHashMap<>(entryEntity.size());
        List<DynamicObject> siBaseDyObjs = new ArrayList<>(entryEntity.size());
        // Row numbers start at 1. Valid rows are mapped by their new primary key to their row
        // number; invalid rows are stored under their row number as key, so both kinds share one
        // map in grid order.
        int index = 0;
        for (DynamicObject entry : entryEntity) {
            index++;
            long welfareTypeId = entry.getLong("welfaretype.id");
            // A row is valid only when its welfare type is set and has status "C". Once any row
            // has failed, later valid rows are skipped, since nothing will be saved.
            if (welfareTypeId != 0 && "C".equals(entry.getString("welfaretype.status"))){
                //一旦有一条校验失败则当前社保档案卡片保存失败
                if (!indexErrMap.isEmpty()){
                    continue;
                }
                Date endDate = entry.getDate("enddate");
                //若结束日期为空，填充系统最大日期
                if (endDate == null) {
                    // An empty end date is filled with the system's maximum date on the grid row
                    // itself before copying.
                    entry.set("enddate", HRDateTimeUtils.getSysMaxDate());
                }
                DynamicObject siBaseDy = siBaseHelper.generateEmptyDynamicObject();
                // The new base record takes all fields from the row, then the file, the file's
                // payer and its employee are set, and a new global id is assigned so service
                // errors can be matched back to the row.
                HRDynamicObjectUtils.copy(entry, siBaseDy);
                //社保档案
                siBaseDy.set("sinsurfile", sinsurFileDy);
                //社保档案.缴纳人
                siBaseDy.set("welfarepayer", sinsurFileDy.getDynamicObject("welfarepayer"));
                //人员信息
                siBaseDy.set("employee", sinsurFileDy.getDynamicObject("employee"));
                long pkId = DB.genGlobalLongId();
                siBaseDy.set("id", pkId);
                siBaseDyObjs.add(siBaseDy);
                baseIdMap.put(pkId, index);
            }else{
                indexErrMap.put(index, HCSIErrInfoEnum.SI_BASE_WELFARE_TYEPE_NOT_EXIST_OR_NOT_AUDITED.getErrInfo());
                baseIdMap.put((long) index, index);
            }
        }
        // Saving is all-or-nothing: any failed row empties the list, so the service is called with
        // no records. Example: row 1 valid and row 2 with an unaudited type give one message for
        // row 2 and nothing saved.
        if (!indexErrMap.isEmpty()) {
            siBaseDyObjs.clear();
        }

        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        List<IOperateInfo> errorInfos = saveInTransaction(siBaseDyObjs, formOperate.getOption());
        // Service messages are keyed by primary key, and a record with several messages keeps the
        // first.
        Map<Object, String> errInfo = errorInfos.stream().collect(Collectors.toMap(IOperateInfo::getPkValue,
                IOperateInfo::getMessage, (oldVal, newVal) -> oldVal));
        // For each mapped row the check error is used first, then any service error for its
        // primary key; rows with neither add no message.
        for (Map.Entry<Long, Integer> entry : baseIdMap.entrySet()) {
            String errMsg = indexErrMap.get(entry.getValue());
            if (errMsg != null) {
                errorMessages.add(
                        HCSIErrInfoEnum.SI_BASE_SAVE_ERROR.getInfo(entityDiscription, entry.getValue(), errMsg));
                continue;
            }
            errMsg = errInfo.get(entry.getKey());
            if (errMsg != null) {
                errorMessages.add(
                        HCSIErrInfoEnum.SI_BASE_SAVE_ERROR.getInfo(entityDiscription, entry.getValue(), errMsg));
            }
        }
        afterAddSIBases(formOperate, errorMessages);
    }

    /**
     * Runs the base save operation in a required transaction. The transaction is marked for
     * rollback when the result is not successful or the call throws; the exception is rethrown as
     * a KDBizException carrying its message, and closing the handle ends the transaction.
     */
    private static List<IOperateInfo> saveInTransaction(List<DynamicObject> siBaseDyObjs, OperateOption operateOption) {
        List<IOperateInfo> allErrorOrValidateInfo;
        SIBaseService siBaseService = new SIBaseService();
        OperationResult operationResult;
        try (TXHandle txHandle = TX.required()) {
            try {
                operationResult = siBaseService.invokeOp(siBaseDyObjs, false, operateOption);
                if (operationResult != null && !operationResult.isSuccess()) {
                    txHandle.markRollback();
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
            }
        }
        // A null result or null info list yields an empty list, which afterAddSIBases treats as
        // success.
        allErrorOrValidateInfo = Collections.emptyList();
        if (operationResult != null && operationResult.getAllErrorOrValidateInfo() != null) {
            allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        }
        return allErrorOrValidateInfo;
    }


}
