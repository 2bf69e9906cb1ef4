/*
 * Edit form for a social insurance base record that links a social insurance file to a welfare
 * type, an insured flag and the employee and company payment bases. When insured is set, whether
 * the two base fields are required and shown follows the welfare type's attribute settings;
 * otherwise both are optional and hidden. This rule is applied when the form opens and whenever
 * the welfare type or the insured flag changes. Picking a file copies its insured unit and
 * employee, and the file picker is limited by data permissions. Saving an insured record checks
 * the bases against their limits; if any are out of range, it cancels the save and asks for
 * confirmation before invoking save again with a marker variable.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

public final class SIBaseEditPlugin extends HRDataBaseEdit implements SITBaseConstants, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(SIBaseEditPlugin.class);
    /**
     * Same name as the operation variable that confirmCallBack sets and beforeDoOperation checks
     * to tell a confirmed second save from the first.
     */
    public static final String CALL_BACK = "callBack";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering this plugin on the file picker routes its F7 opening through beforeF7Select
        // below.
        BasedataEdit sinSurFile = this.getControl("sinsurfile");
        sinSurFile.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // There are three cases. A record loaded from the database is initialised from itself, and
        // a copied new record is initialised from the source record loaded by copyDataId. A plain
        // new record gets both base fields optional and hidden.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 复制进入，需要动态设置必录规则
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        Object copyDataId = showParameter.getCustomParam("copyDataId");
        //列表页新增进入新增和复制新增进入
        if (dataEntity.getDataEntityState().getFromDatabase()){
            // 初始化，改变必录
           initField(dataEntity);
        }else {
            if (copyDataId != null) { // 复制新增
                // 查出原始数据
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sibase");
                DynamicObject[] sourceRecords =
                    hrBaseServiceHelper.load(BaseDataHisHelper.getSelectProperties("hcsi_sibase"),
                        new QFilter[] {new QFilter("id", "=", Long.valueOf((String)copyDataId))});
                // If the source record cannot be loaded, initField receives null and leaves the
                // fields as bound. initField reads the welfare type from the source record but the
                // insured flag from the form's own data.
                dataEntity = sourceRecords.length > 0 ? sourceRecords[0] : null;
                initField(dataEntity);
            } else {//只有新增并且没有复制时 不需要必录
                this.setFieldMustInput(false, InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey() );
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit basedataEdit = (BasedataEdit)event.getSource();
        String key = basedataEdit.getKey();
        switch (key) {
            case "sinsurfile": // 社保档案
                // The resulting filter list decides which files the picker may list.
                List<QFilter> authorizedDataRuleQFilter =
                    SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi", "hcsi_sinsurfile",
                        "47150e89000000ac");
                // A null list adds an always-false filter, so the picker lists nothing. An empty
                // list adds no restriction, and null entries are skipped.
                if (authorizedDataRuleQFilter == null) {
                    event.addCustomQFilter(new QFilter("1", "!=", 1));
                } else if (!authorizedDataRuleQFilter.isEmpty()) {
                    for (QFilter filter : authorizedDataRuleQFilter) {
                        if (filter != null) {
                            event.addCustomQFilter(filter);
                        }
                    }
                }
                // Marks the opened picker form with f7type 1 through its custom parameters.
                event.getFormShowParameter().setCustomParam("f7type", "1");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        ChangeData[] changeSet = evt.getChangeSet();
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "welfaretype":
                // Only the first entry of the change set is read, so these handlers take a
                // single-row change.
                this.welfareTypePropertyChange(changeSet[0]);
                break;
            case "insured":
                this.insuredPropertyChange(changeSet[0]);
                break;
            case "sinsurfile":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Clearing the file leaves the previously copied insured unit and employee in
                // place. Only a non-null selection overwrites them.
                if (dataEntity.getDynamicObject("sinsurfile") != null){
                    dataEntity.set("welfarepayer",dataEntity.getDynamicObject("sinsurfile.welfarepayer"));
                    dataEntity.set("employee",dataEntity.getDynamicObject("sinsurfile.employee"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        OperateOption operateOption = formOperate.getOption();
        String operateKey = formOperate.getOperateKey();
        // 保存时校验数据并提示保存
        if (HRStringUtils.equals("save", operateKey)) {
            // 第一次参数没有callback 第二次有
            RefObject<Object> callBack = new RefObject<>();
            // The first save has no callBack variable and is validated here. The repeated save
            // from confirmCallBack carries it and returns at once, so the normal save proceeds
            // without a second prompt.
            if (operateOption.tryGetVariableValue(CALL_BACK, callBack)) {
                // 由confirmCallBack方法控制后续保存事件
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 社保参保，需要校验社保基数
            boolean insured = dataEntity.getBoolean("insured");
            // Records not insured skip both the base check and the end date default.
            if (insured) {
                List<String> errorMessage = new ArrayList<>(10);
                SIBaseHelper.validateTopBottomBase(errorMessage, Collections.singletonList(dataEntity),
                    dataEntity.getDynamicObject("sinsurfile"));
                // An empty end date is set to the system maximum date before the error check, so
                // it is filled whether or not a confirmation follows.
                if (dataEntity.getDate("enddate") == null){
                    dataEntity.set("enddate",HRDateTimeUtils.getSysMaxDate());
                }
                // Errors do not block outright. The save is cancelled, and a confirm dialog lists
                // each message on its own line. The dialog uses the operation key as callback id
                // so confirmCallBack can match "save".
                if (!errorMessage.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String msg : errorMessage) {
                        stringBuilder.append(msg).append('\n');
                    }
                    args.setCancel(true);
                    this.getView()
                        .showConfirm(ResManager.loadKDString("缴费基数超出参保标准上下限范围，社保计算时将按上/下限进行计算，是否确认保存?","SIBasePlugin_0","sit-hcsi-formplugin", new Object[0]), stringBuilder.toString(),
                            MessageBoxOptions.OKCancel,  ConfirmTypes.Default, new ConfirmCallBackListener(operateKey, this));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "save":
                // Only Yes repeats the save; any other answer leaves the first save cancelled. The
                // callBack variable and the page cache flag are both set before invoking, so the
                // repeated save skips the base check.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(CALL_BACK, Boolean.TRUE.toString());
                    this.getView().getPageCache().put("enableOpConfirm", Boolean.FALSE.toString());
                    this.getView().invokeOperation("save", operateOption);
                }
                break;
            default:
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt){

        // On close, the welfarepayer and employee fields of the current data are passed to
        // BizChangedHelper with the DELETE operation.
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), Arrays.asList("welfarepayer","employee"),
            BizChangedHelper.OperateEnum.DELETE);
    }
    /**
     * 社保参保是否
     *
     * @param changeData
     */
    private void insuredPropertyChange(ChangeData changeData) {
        boolean insured = (boolean)changeData.getNewValue();
        // Turning insured off zeroes both bases and makes them optional and hidden. Turning it on
        // applies the current welfare type's settings without clearing amounts already entered.
        if (!insured) {
            // 清空属性金额
            this.clearSocialInsurance();
            //缴费基数字段不必录并隐藏
            this.setFieldMustInput(false,InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        }else {
            //根据社保险种设置虽带出的必录字段
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long welfareTypeId = dataEntity.getLong("welfaretype.id");
            this.setFieldMustInput(welfareTypeId);
        }
    }
    /**
     * 初始化动态设置必录规则
     *
     * @param dataEntity
     */
    private void initField(DynamicObject dataEntity){
        if (dataEntity != null) {
            // 初始化属性,根据参保险种
            long welfareTypeId = dataEntity.getLong("welfaretype.id");
            boolean insured = this.getModel().getDataEntity().getBoolean("insured");
            if (insured) {
                // 批量的统一查询必录设置
                Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
                    .queryInsuranceTypeAttrSetting(Collections.singletonList(welfareTypeId),
                        Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
                            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                // When the welfare type has no attribute settings, the field states are left as
                // they were.
                if (insuranceTypeAttrMap != null) {
                    this.setFieldMustInput(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()),
                        InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
                    this.setFieldMustInput(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()),
                        InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
                    //根据社保险种设置是否置空字段
                    if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId())){
                        // A base whose attribute is not required is also zeroed, so a hidden field
                        // does not keep an amount.
                        this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),BigDecimal.ZERO);
                    }
                    if (!insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId())){
                        this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(),BigDecimal.ZERO);
                    }
                }
            } else {
                // 清空属性金额
                this.clearSocialInsurance();
                this.setFieldMustInput(false,InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey() );
            }
            // The zeroing above goes through setValue, so the model is marked unchanged afterwards
            // and opening the form does not leave it flagged as modified.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 参保险种；如果参保，变更时进行处理
     *
     * @param changeData
     */
    private void welfareTypePropertyChange(ChangeData changeData) {
        DynamicObject newWelfaretype = (DynamicObject)changeData.getNewValue();
        // 不管是参保或者不参保，都清空之前的那些数据
        this.clearSocialInsurance();
        if(newWelfaretype == null){//此时没有选择值，要清空
            setFieldMustInput(false,InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey() );
        }else {
            long welfareTypeId = newWelfaretype.getLong("id");
            boolean insured = this.getModel().getDataEntity().getBoolean("insured");
            // 参保，查询参保险种属性设置，并设置个字段是否必填
            if (insured) {
                this.setFieldMustInput(welfareTypeId);
            }else {
                this.setFieldMustInput(false,InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(),InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey() );
            }
        }
    }

    /**
     * 根据险种设置必录属性
     *
     * @param welfareTypeId
     */
    private void setFieldMustInput(long welfareTypeId) {
        // Queries the attribute settings of one welfare type for the two base attributes, keyed by
        // welfare type id and then by attribute id. If the type has no settings, nothing changes.
        Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap = SIBaseHelper
            .queryInsuranceTypeAttrSetting(Collections.singletonList(welfareTypeId),
                Arrays.asList(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
                    InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()));
        Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
        if (insuranceTypeAttrMap != null) {
            this.setFieldMustInput(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()),
                InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey());
            this.setFieldMustInput(insuranceTypeAttrMap.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()),
                InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey());
        }
    }

    /**
     * 清除缴费基数的值
     */
    private void clearSocialInsurance() {
        //清空缴费基数
        this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), BigDecimal.ZERO);
        this.getModel().setValue(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), BigDecimal.ZERO);
    }

    /**
     * 设置动态属性是否必录
     *
     * @param mustInput
     * @param keys
     */
    private void setFieldMustInput(boolean mustInput, String... keys) {
        // One flag drives both states: a required field is shown and an optional one is hidden.
        // For example, passing false with both base keys hides both bases and makes them optional.
        for (String key : keys) {
            FieldEdit fieldEdit = getControl(key);
            fieldEdit.setMustInput(mustInput);
            fieldEdit.setVisible(key, mustInput);
        }
    }
}
