/*
 * Form plugin for the social insurance file edit page. It narrows the lookup lists of several
 * reference fields, using values already on the record (management region, org, welfare payer,
 * employee, effective date) and the current user's permissions. Field changes cascade: choosing an
 * employment relation fills the assignment, admin org and employee; changing the welfare payer
 * keeps, replaces or clears the standard; toggling escrow staff either shows the theoretical payer
 * as required or copies the actual payer into it. On load it sets tips, toolbar and collapsing by
 * form status, then resets the dirty flag. After a successful save in ADDNEW mode, it hands the
 * new id to the parent and closes, unless the save came from save-and-new.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.metadata.edit.EmployeeEdit;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * <p>社保档案编辑插件</p>
 */
public final class SinsurFileEdit extends AbstractBasePlugIn implements SinsurFileConstants, BeforeF7SelectListener {
    /** 日志记录器 */
    private static final Log LOG = LogFactory.getLog(SinsurFileEdit.class);
    /** 工具栏 */
    private static final String KEY_ADVYOOLBAR = "advtoolbar";

    /**
     * Each cast assumes the form has a control of that key and type. Every control shares this
     * plugin as listener, so beforeF7Select picks the filter by property name; empgroup gets its
     * filter from setQFilter in beforeBindData instead.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        addClickListeners(KEY_ADVYOOLBAR);
        //注册基础资料F7前事件监听
        BasedataEdit empgroup = (BasedataEdit) this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);
        //员工
        EmployeeEdit employeeQuery = (EmployeeEdit) this.getControl("employee");
        employeeQuery.addBeforeF7SelectListener(this);
        //注册基础资料F7前事件监听
        BasedataEdit manageregion = (BasedataEdit) this.getControl("manageregion");
        manageregion.addBeforeF7SelectListener(this);
        //注册基础资料F7前事件监听
        BasedataEdit welfarepayer = (BasedataEdit) this.getControl("welfarepayer");
        welfarepayer.addBeforeF7SelectListener(this);
        // 托管员工社保缴纳主体
        BasedataEdit welfarepayertheory = (BasedataEdit) this.getControl("welfarepayertheory");
        welfarepayertheory.addBeforeF7SelectListener(this);
        //注册基础资料F7前事件监听
        EmployeeEdit empposorgrel = (EmployeeEdit) this.getControl("empposorgrel");
        empposorgrel.addBeforeF7SelectListener(this);
        //注册基础资料F7前事件监听
        BasedataEdit sinsurstd = (BasedataEdit) this.getControl("sinsurstd");
        sinsurstd.addBeforeF7SelectListener(this);
    }


    /**
     * 基础资料F7前事件
     * @param arg 基础资料F7前事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg){
        String fieldKey = arg.getProperty().getName();
        // Fields without a case here, such as employee, welfarepayertheory and empgroup, open with
        // no extra filter from this method.
        switch (fieldKey){
            case "manageregion":
                addManageregionFilter(arg);
                break;
            case "welfarepayer":
                addWelfarepayerFilter(arg);
                break;
            case "empposorgrel":
                addDepEmpFilter(arg);
                break;
            case "sinsurstd":
                addSinsurStdFilter(arg);
                break;
            case "employeequery":
                break;
            default:
        }

    }
    /**
     * Tips and toolbar are set first, then the empgroup lookup is limited to the ids the
     * permission helper returns for app "hcsi". The dirty flag is reset last so these programmatic
     * settings do not mark the form as modified.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        setTipsByHrcs();
        opButtonControl();
        List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        BasedataEdit empgoupEdit = (BasedataEdit) getControl("empgroup");
        empgoupEdit.setQFilter(qFilter);
        this.getModel().setDataChanged(false);
    }

    /**
     * 初始加载数据之后事件，判断隐藏托管的社保缴纳主体
     * @param eventObject 加载数据之后事件参数
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // Passing "afterBindData" keeps setForEscrowstaff from clearing welfarepayertheory on
        // load; only a user toggle clears it.
        boolean isescrowstaff = this.getModel().getDataEntity().getBoolean("isescrowstaff");
        setForEscrowstaff(isescrowstaff, "afterBindData");
        this.getModel().setDataChanged(false);
    }


    /**
     * 工具栏按钮前事件
     * @param args 工具栏按钮前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();

        OperateOption opOption = operate.getOption();
        // Every operation started from this form carries dataSrc=PAGE in its option, whatever its
        // key.
        opOption.setVariableValue("dataSrc","PAGE");

        switch(operate.getOperateKey()){
            case "saveafteraudit":
                // The helper receives the event args, so its modify-time check can stop the
                // save-after-audit operation.
                SinsurFileServiceHelper.checkModifyTime(this.getView(),args);
                break;
            default:
                break;
        }

    }

    /**
     * 工具栏按钮后事件
     * @param args 工具栏按钮后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        FormOperate operate = (FormOperate)args.getSource();
        switch (args.getOperateKey()) {
            case "edit":
                // A null result is treated like success; only a present, failed result skips the
                // permission setup.
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                //设置员工视图字段权限配置
                SinsurFileServiceHelper.setPersonViewPerCreByPersonId(this.getView(), this.getModel().getDataEntity().getLong("employee.id"));
                break;
            case "save":
                // Save follow-up runs only on a non-null, successful result.
                if (null != operationResult && operationResult.isSuccess()){
                    afterSaveDoOperation();
                    String customStatus = getView().getFormShowParameter().getCustomParam("customStatus");
                    if("ADDNEW".equals(customStatus)){
                        // oriOperationKey defaults to "", so a missing key counts as "not
                        // save-and-new" and the page closes.
                        String oriOperationKey = operate.getOption().getVariableValue("oriOperationKey","");
                        //不属于保存并新增的，则自动关闭页面
                        if(!SITStringUtils.equals(oriOperationKey,"saveandnew")){
                            // Order matters: refresh the parent list, push the action to it, hand
                            // back the saved id, then close this view.
                            getView().getParentView().invokeOperation("refresh");
                            getView().sendFormAction(getView().getParentView());
                            getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                            getView().close();
                        }
                    }
                }
                break;
            case "modifyafteraudit":
                // The end date is shown before the success check, so it appears even when the
                // operation failed.
                setFieldEnable();
                if (operationResult != null && !operationResult.isSuccess()) {
                    return;
                }
                SinsurFileServiceHelper.setPersonViewPerCreByPersonId(this.getView(), this.getModel().getDataEntity().getLong("employee.id"));
                break;
            default:
                break;
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "employee":
                List<DynamicObject> fileList = new ArrayList<>(10);
                fileList.add(this.getModel().getDataEntity());
                // Runs before the new employee is written, so the record handed over for number
                // recycling still holds its previous state.
                CodeRuleHelper.recycleNumbers(fileList);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        String fieldKey = args.getProperty().getName();
        // Only the first change entry is read, so a multi-row change is handled as its first row.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (fieldKey){
            case "empposorgrel":
                //任职组织关系
                if(newValue instanceof DynamicObject){
                    DynamicObject empposorgrelDy = (DynamicObject)newValue;
                    getModel().setValue("assignment",empposorgrelDy.getDynamicObject("assignment"));
                    getModel().setValue("adminorg",empposorgrelDy.getDynamicObject("adminorg"));
                    getModel().setValue("employee",empposorgrelDy.getDynamicObject("employee"));
                } else{
                    getModel().setValue("assignment",null);
                    getModel().setValue("adminorg",null);
                    getModel().setValue("employee",null);
                }
                break;
            case "employee":
                setEmployee();
                break;
            // setForEscrowstaff casts newValue to Boolean.
            case "isescrowstaff":
                setForEscrowstaff(newValue, "propertyChanged");
                break;
            case "welfarepayer":
                // Keep, replace or clear the standard. For example, if the payer allows {5, 8} and
                // the current standard is 8, it is kept; with 3 it is cleared. If the payer allows
                // only {5}, the standard becomes 5.
                if(newValue instanceof DynamicObject){
                    DynamicObject welfarepayerDy = (DynamicObject)newValue;
                    DynamicObjectCollection mulSinsurStdColl = welfarepayerDy.getDynamicObjectCollection("mulsinsurstd");
                    long currStdId = this.getModel().getDataEntity(true).getLong("sinsurstd.id");
                    if(mulSinsurStdColl != null){
                        Set<Long> stdIds = mulSinsurStdColl.stream().map(stdDy -> stdDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        // Id 0 is dropped so an empty current standard (id 0) is never treated as
                        // allowed.
                        stdIds.remove(0L);
                        if(stdIds.contains(currStdId)){
                            break;
                        }
                        if(mulSinsurStdColl.size() == 1){
                            this.getModel().setValue("sinsurstd", mulSinsurStdColl.get(0).getLong("fbasedataid_id"));
                            break;
                        }
                    }
                }
                // Reached when there is no payer, no list, or several allowed ids that exclude the
                // current standard.
                this.getModel().setValue("sinsurstd", null);

                break;
            default:
                break;
        }
    }


    /**
     * 基础资料生效日期、结束日期提示信息
     */
    private void setTipsByHrcs() {
        // Tips are set for both the start date (bsed) and the end date (bsled).
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsed");
        SinsurFileServiceHelper.setTipsByHrcs(this.getView(), "bsled");
    }

    private void opButtonControl() {
        AdvContainer fileAdvconap = (AdvContainer)this.getView().getControl("advconap");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New records hide the toolbar, get the custom style on flexpanelap and cannot collapse
        // the container. Other statuses can collapse it.
        if(OperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ADVYOOLBAR});
            String customeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cblxuJCB7XG7CoMKgbWFyZ2luOiAxMHB4ICFpbXBvcnRhbnQ7XG7CoH1cblxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57SgaG92ZXLmlYjmnpxcbsKgICovXG4vKipcbiQ6aG92ZXIge1xuwqDCoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4qL1xuLyoqXG4gKiDkv67mlLnlvZPliY3lhYPntKDkuLpkaXbmoIfnrb7lrZDlhYPntKBcbiovXG4vKipcbiQgPiBkaXYge1xuwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuICovXG4ifQ==";
            setCustomCstyles("flexpanelap",customeStyle);
            fileAdvconap.setCollapseable(false);
        } else{
            fileAdvconap.setCollapseable(true);
        }
    }

    /**
     * Builds a two-entry metadata map (id and cstyles) and pushes it to the control with the same
     * key.
     */
    private void setCustomCstyles(String key,String cstyles){
        Map<String,Object> ctl = new HashMap<>(2);
        ctl.put("id",key);
        ctl.put("cstyles",cstyles);
        getView().updateControlMetadata(key,ctl);
    }

    /**
     * 保存后插件回调
     */
    private void afterSaveDoOperation() {
        LOG.info("SalaryTaxFileRelViewHelper.afterSaveDoOperation...00000......");
    }

    /**
     * 显示结束日期字段
     */
    private void setFieldEnable() {
        getView().setVisible(Boolean.TRUE, new String[]{"bsled"});
    }

    /**
     * 设置社保缴纳主体控制
     */
    private void setForEscrowstaff(Object newValue,String callby) {
        // When true, the theoretical payer is shown and mandatory. When false, it is hidden and
        // kept equal to the actual payer: for example, payer 100 with theoretical 200 becomes 100.
        if ((Boolean) newValue) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"welfarepayertheory"});
            BasedataEdit welfarepayertheoryEdit = (BasedataEdit) this.getView().getControl("welfarepayertheory");
            welfarepayertheoryEdit.setMustInput(true);
            // Clear only on a user toggle, so a stored value survives form load.
            if ("propertyChanged".equals(callby)){
                this.getModel().setValue("welfarepayertheory", null);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"welfarepayertheory"});
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if(dataEntity.getLong("welfarepayertheory.id") != dataEntity.getLong("welfarepayer.id")){
                this.getModel().setValue("welfarepayertheory" , this.getModel().getValue("welfarepayer")) ;
            }
        }
    }

    /**
     * 员工变更后，设置员工视图字段权限配置
     *
     */
    private void setEmployee() {
        // A cleared employee yields a null id, which is still passed to the helper.
        this.getModel().beginInit();
        DynamicObject employee = this.getModel().getDataEntity().getDynamicObject("employee");
        Long employeeId = employee == null ? null : employee.getLong("id");
        //设置员工视图字段权限配置
        SinsurFileServiceHelper.setPersonViewPerCreByPersonId(this.getView(), employeeId);
        this.getModel().endInit();
    }
    /**
     * 员工的组织及岗位根据员工过滤，仅允许选择该员工所拥有的
     */
    private void addDepEmpFilter(BeforeF7SelectEvent args){
        DynamicObject siFileDy = this.getModel().getDataEntity(true);
        // Only saved records (id > 0) limit the lookup to their own employee. New records list
        // every relation.
        if (siFileDy.getLong("id") > 0){
            QFilter filter = new QFilter("employee", "=", siFileDy.getLong("employee.id"));
            args.addCustomQFilter(filter);
        }
    }
    /**
     * 控制可选社保标准范围
     */
    private void addSinsurStdFilter(BeforeF7SelectEvent arg) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject welfarepayerDy = dataEntity.getDynamicObject("welfarepayer");
        // With no payer, the lookup is cancelled with a tip, because the filters below depend on
        // it.
        if(welfarepayerDy == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择实际参保单位。", "SinsurFileEdit_0", "sit-hcsi-formplugin", new Object[0]));
            arg.setCancel(true);
            return;
        }
        Long orgId = dataEntity.getLong("org.id");
        // The base filter keeps enabled, status C, current-version standards within the org's
        // permission scope.
        QFilter filter = new QFilter("enable","=","1");
        filter.and("status","=","C");
        filter.and("iscurrentversion","=",Boolean.TRUE);

        filter.and(SITPermissionServiceHelper.getBaseDataFilter("sitbs_sinsurstd", orgId));
        DynamicObjectCollection mulSinsurStdColl = welfarepayerDy.getDynamicObjectCollection("mulsinsurstd");
        // An empty or missing list on the payer leaves the ids unrestricted.
        if(mulSinsurStdColl != null && !mulSinsurStdColl.isEmpty()){
            List<Long> sinsurStdIds = mulSinsurStdColl.stream().map(stdDy -> stdDy.getLong("fbasedataid_id")).collect(Collectors.toList());
            filter.and("id","in",sinsurStdIds);
        }
        // "same" control requires the standard's insurance area to equal the payer's place of
        // welfare.
        if("same".equals(welfarepayerDy.getString("sinsurstdcontrol"))){
            filter.and("insurarea","=",welfarepayerDy.getLong("placeofwelfare.id"));
        }

        Date bsed = dataEntity.getDate("bsed");
        // With a start date, only standards whose first effective date is on or before it are
        // offered. Without one, there is no date limit.
        if(bsed != null){
            filter.and("firstbsed","<=",bsed);
        }
        arg.addCustomQFilter(filter);
    }

    /**
     * 按权限过滤可选的管理属地
     */
    private void addManageregionFilter(BeforeF7SelectEvent arg) {
        //权限实体和权限项
        final String entityNumber =  "hcsi_sinsurfile";
        final String permItemId = "47156aff000000ac";
        //获取有权限的国家
        Set<Long> countrySetByPermItem = SITPermissionServiceHelper.getCountrySetByPermItem("2AXKDRPJUQ77",entityNumber,permItemId);
        // Super users, or a null country set, see every region.
        if(!SITPermissionServiceHelper.isSuperUser() && countrySetByPermItem != null){
            arg.addCustomQFilter(new QFilter("id", "in",countrySetByPermItem));
        }
    }

    private void addWelfarepayerFilter(BeforeF7SelectEvent arg) {
        // getLong yields 0 for an unset reference. Both checks run independently, so one lookup
        // can show both tips before being cancelled.
        Long manageregionId = getModel().getDataEntity().getLong("manageregion.id");
        if(manageregionId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择社保管理属地。", "SinsurFileEdit_2", "sit-hcsi-formplugin", new Object[0]));
            arg.setCancel(true);
        } else{
            arg.addCustomQFilter(new QFilter("country", "=",manageregionId));
        }

        Long orgId = getModel().getDataEntity().getLong("org.id");
        if(orgId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。", "SinsurFileEdit_3", "sit-hcsi-formplugin", new Object[0]));
            arg.setCancel(true);
        } else{
            arg.addCustomQFilter(new QFilter("org", "=",orgId));
        }

    }

}
