/*
 * Edit form for a declaration rule, whose rows live in the entry grid entryentity. Each row keeps
 * an instructions text built by DclRuleHelper, which is refreshed when the modify type or welfare
 * fields change. Cell locks are recomputed after loading, after every property change and after
 * entry operations. Business names must be unique, and on the history page rows already used by
 * declaration records cannot be deleted. The F7 picker of dcldisplayscm is replaced by a modal
 * hcsi_dcldisplayscm form, and its close callback writes the chosen scheme id into the focused
 * row.
 */
package kd.sit.hcsi.formplugin.web.declare.rule;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.helper.DclRuleHelper;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.hcsi.common.constants.SocialInsuranceDeclareConstants;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 申报规则编辑界面
 */
public final class DclRuleEdit extends SITBaseFormPlugin implements SocialInsuranceDeclareConstants,
        BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    /**
     * The plugin registers itself twice on dcldisplayscm: as the before-select listener and,
     * through accept, as the view-detail handler.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit decDisplayScm = this.getControl("dcldisplayscm");
        decDisplayScm.addBeforeF7SelectListener(this);
        decDisplayScm.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 申报规则加载申报申报展示方案说明
        // Row index -1 makes getInstructions fill the instructions text of every row.
        getInstructions(-1);
        // 更新锁定列
        updateLockedCells();
        // 避免随后的数据模型状态改变导致界面询问提示
        this.getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        // The flag is written only when the grid's page cache exists; it turns off filling entry
        // rows by number.
        EntryGrid entryGrid = this.getControl("entryentity");
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            // 禁用按编码设置分录行数据
            pageCache.put("BOS.setRowDataByNumberDisable", Boolean.TRUE.toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "deleteentry": { // 删除分录时，若申报业务已被业务数据使用，不允许删除
                // The usage check runs only on the history page; elsewhere deleting entries goes
                // ahead unchecked.
                boolean hisPage = BaseDataHisHelper.isHisPage(this.getView());
                if (hisPage) {
                    EntryGrid entryGrid = getView().getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    // With no selected rows there is nothing to check, so it returns without
                    // cancelling.
                    if (selectRows == null || selectRows.length == 0) {
                        return;
                    }
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // 排序字段seq-申报业务名称映射
                    Map<Integer, String> indexMap = entryEntity.stream()
                            .collect(Collectors.toMap(entry -> entry.getInt("seq"),
                                    entry -> java.util.Objects.toString(entry.getString("dclbusinessname"), "").trim(), (oldVal, newVal) -> oldVal));
                    // 申报业务名称-分录排序字段seq映射
                    Map<String, Integer> bizNameAndRowMap = new LinkedHashMap<>(selectRows.length);
                    for (int selectRow : selectRows) {
                        // 界面行索引+1,匹配排序字段seq,获取业务名称
                        int index = selectRow + 1;
                        String bizName = indexMap.get(index);
                        // 只考虑有业务名称的分录
                        if (bizName != null && bizName.trim().length() > 0) {
                            // A name selected twice keeps its first position in the LinkedHashMap
                            // but the later index. For example, rows 0 and 2 both named "A" leave
                            // A→3.
                            bizNameAndRowMap.put(bizName, index);
                        }
                    }
                    if (bizNameAndRowMap.isEmpty()) {
                        return;
                    }
                    // The rule is matched to declaration records through its boid rather than its
                    // id.
                    long dclRuleBoId = this.getModel().getDataEntity(true).getLong("boid");
                    // 查找和当前分录业务名称完全匹配的申报记录
                    QFilter filter = new QFilter("sinsurdclrule", QCP.equals, dclRuleBoId);
                    filter.and("dclbusinessname", QCP.in, bizNameAndRowMap.keySet());
                    // Records with status "D" are ignored when deciding whether a name is in use.
                    filter.and("dclstatus", QCP.not_equals, "D");
                    List<DynamicObject> dclRecordDys = DclRecordHelper.queryNormalDclRecordsByQFilter(filter);
                    // 匹配到的申报记录
                    Set<String> usedBizNames = dclRecordDys.stream().map(dclRecordDy -> dclRecordDy.getString(
                            "dclbusinessname")).collect(Collectors.toSet());
                    // 已被申报记录使用的申报业务名称
                    bizNameAndRowMap.keySet().retainAll(usedBizNames);
                    // 提示被申报使用的行
                    bizNameAndRowMap.values()
                            .forEach(index -> getView().showErrorNotification(HCSIErrInfoEnum.DCL_RULE_ENT_BIZ_NAME_USED.getErrInfo(
                                    new Object[]{index})));
                    // 已被申报记录使用时,阻止删除
                    if (!bizNameAndRowMap.isEmpty()) {
                        // The deletion is cancelled for the whole selection if any selected row is
                        // in use; unused rows are not deleted separately.
                        args.setCancel(true);
                    }
                }
                break;
            }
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
            case "newentry": {
                // A null result counts as success; only an explicit failure skips filling the
                // default scheme.
                if (operationResult != null) {
                    if (!operationResult.isSuccess()) {
                        return;
                    }
                }
                // 添加带默认申报展示方案
                QFilter filter = new QFilter("isdefaultscheme", QCP.equals, "1");
                filter.and("iscurrentversion", QCP.equals, "1");
                final DynamicObject defaultScmDy = DclScmHelper.querySchemeByFilter("hcsi_dcldisplayscm",
                        filter);
                if (!HRObjectUtils.isEmpty(defaultScmDy)) {
                    // updateDecDisplayScm writes the scheme into whichever row has focus.
                    updateDecDisplayScm(defaultScmDy.getLong("id"));
                    // 更新锁定列
                    updateLockedCells();
                }
                break;
            }
            case "deleteentry": {
                // 更新锁定列
                updateLockedCells();
                break;
            }
            case "change": {
                if (operationResult != null) {
                    if (!operationResult.isSuccess()) {
                        return;
                    }
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // After a successful change operation, name and modify type are disabled on every
                // row, whatever their values.
                for (int index = 0; index < entryEntity.size(); index++) {
                    this.getView()
                            .setEnable(Boolean.FALSE, index, "dclbusinessname", "modifytype");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first entry of the change set is handled.
        if (args.getChangeSet() == null || args.getChangeSet().length == 0) {
            return;
        }
        // A null first change is ignored, and then the lock refresh at the end is skipped as well.
        ChangeData changeData = args.getChangeSet()[0];
        if (changeData == null) {
            return;
        }
        String propName = args.getProperty().getName();
        switch (propName) {
            case "haswelfaretype": { // 申报需要福利类型
                updateWelfareTypeMulMustInput(changeData);
                break;
            }
            case "dclbusinessname": {
                checkRepeatDclBusinessName(changeData);
                break;
            }
            case "modifytype": // 填入方式
            case "welfaretypemul": { // 启用福利类型
                getInstructions(changeData.getRowIndex());
                break;
            }
            default:
                break;
        }
        // 更新锁定列
        updateLockedCells();
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        String fieldKey = source.getFieldKey();
        // Viewing the detail of dcldisplayscm is cancelled and replaced by the scheme form in VIEW
        // status; other fields keep the default.
        if ("dcldisplayscm".equals(fieldKey)) {
            beforeF7ViewDetailEvent.setCancel(true);
            Object primaryKeyValue = beforeF7ViewDetailEvent.getPkId();
            // 显示界面
            showDeclareDisplayScmBaseView(primaryKeyValue, OperationStatus.VIEW);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty()
                .getName();
        switch (fieldKey) {
            case "dcldisplayscm": { // 选择申报展示方案
                // 取消默认打开列表
                event.setCancel(true);
                // The focused row's current scheme id is passed so the form can open on it, in
                // ADDNEW status.
                String decDisplayScmId = getCurrDecDisplayScmId();
                // 显示界面
                showDeclareDisplayScmBaseView(decDisplayScmId, OperationStatus.ADDNEW);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 新增/申报展示方案界面
     */
    private void showDeclareDisplayScmBaseView(Object decDisplayScmId, OperationStatus operationStatus) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        // A null id or a zero id (Long or String) leaves displaySchmId unset.
        if (decDisplayScmId != null && !"0".equals(String.valueOf(decDisplayScmId))) {
            formShowParameter.setCustomParam("displaySchmId", decDisplayScmId + "");
        }
        formShowParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        formShowParameter.setCustomParam("ue_param", Boolean.TRUE.toString());
        formShowParameter.setFormId("hcsi_dcldisplayscm");
        formShowParameter.setStatus(operationStatus);
        formShowParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        // The callback action id equals the form id, which is the key closedCallBack switches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "hcsi_dcldisplayscm"));
        this.getView()
                .showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the form without returning data leaves the row unchanged.
        if (returnData == null)
            return;
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hcsi_dcldisplayscm": // 申报展示方案
                @SuppressWarnings("unchecked")
                Map<String, String> data = (Map<String, String>) returnData;
                if (CollectionUtils.isEmpty(data)) {
                    return;
                }
                // Only a non-empty displaySchmId is parsed and written; an empty map or a blank
                // value changes nothing.
                if (HRStringUtils.isNotEmpty(data.get("displaySchmId"))) {
                    long displaySchmId = Long.parseLong(data.get("displaySchmId"));
                    updateDecDisplayScm(displaySchmId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 申报需要福利类型切换为否时清除启用福利类型，并刷新说明
     */
    private void updateWelfareTypeMulMustInput(ChangeData changeData) {
        DynamicObject changeEntry = this.getModel()
                .getEntryEntity("entryentity")
                .get(changeData.getRowIndex());
        String newValue = String.valueOf(changeData.getNewValue());
        // Only the value "0" clears the welfare types; any other value just refreshes the row's
        // instructions.
        if ("0".equals(newValue)) { // 申报需要福利类型字段切换为否时清除数据
            clearWelfareTypeMul(changeEntry, changeData.getRowIndex());
        }
        // 申报规则加载申报申报展示方案说明
        getInstructions(changeData.getRowIndex());
    }

    /**
     * 若分录中福利类型有值时，清空福利类型
     */
    private void clearWelfareTypeMul(DynamicObject changeEntry, int rowIndex) {
        if (changeEntry == null)
            return;
        final DynamicObjectCollection welfareTypeMul = changeEntry.getDynamicObjectCollection("welfaretypemul");
        // The cell is cleared only when it holds values, so an empty cell causes no extra update.
        if (!SITListUtil.isEmpty(welfareTypeMul)) {
            clearCellByField(rowIndex, "welfaretypemul");
        }
    }

    /**
     * 锁定/解锁单元格
     */
    private void updateLockedCells() {
        final DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("entryentity");
        IFormView view = this.getView();
        boolean hisPage = BaseDataHisHelper.isHisPage(view);
        if (SITListUtil.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            String hasWelfareType = entryEntity.get(i)
                    .getString("haswelfaretype");
            String dclBusinessName = entryEntity.get(i)
                    .getString("dclbusinessname");
            String modifyType = entryEntity.get(i)
                    .getString("modifytype");
            // 申报需要福利类型字段 启用福利类型字段
            if (SITStringUtils.equals("0", hasWelfareType)) {
                view.setEnable(Boolean.FALSE, i, "welfaretypemul");
            } else {
                view.setEnable(Boolean.TRUE, i, "welfaretypemul");
            }
            // 申报业务名称 填入方式(申报业务名称或填入方式为空时解锁,不为空则锁定)
            if (hisPage) {
                // On the history page, name and modify type stay editable only while either one is
                // empty. For example, name "X" with an empty modify type stays enabled; once both
                // are filled, both lock.
                Boolean enable = SITStringUtils.isEmpty(dclBusinessName) || SITStringUtils.isEmpty(
                        modifyType);
                view.setEnable(enable, i, "dclbusinessname", "modifytype");
            }
        }
    }


    /**
     * 申报业务名称不可重复
     */
    private void checkRepeatDclBusinessName(ChangeData changeData) {
        DynamicObjectCollection ruleEntries = this.getModel()
                .getEntryEntity("entryentity");
        // Collects the trimmed names of all other rows. For example, with rows "A" and "B", typing
        // " A " into row 1 trims to "A", which matches, so the cell is cleared with a tip.
        Set<String> names = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < ruleEntries.size(); i++) {
            // 排除当前修改的行
            if (i != changeData.getRowIndex()) {
                String dclBusinessName = ruleEntries.get(i)
                        .getString("dclbusinessname");
                if (dclBusinessName != null) {
                    names.add(dclBusinessName.trim());
                }
            }
        }
        String dclBusinessName = String.valueOf(changeData.getNewValue());
        if (dclBusinessName != null && (dclBusinessName = dclBusinessName.trim()).length() > 0) {
            if (names.contains(dclBusinessName)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("申报业务名称不能重复。", "SocialInsuranceDeclareRuleEdit_0",
                                "sit-hcsi-formplugin",
                                new Object[0]));
                clearCellByField(changeData.getRowIndex(), "dclbusinessname");
            }
        }
    }

    /**
     * 清除单元格数据
     */
    private void clearCellByField(int rowIndex, String field) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        switch (field) {
            case "welfaretypemul": { // 福利类型
                // The welfare type clear is wrapped in beginInit/endInit, as in getInstructions,
                // so it is applied as initialisation rather than as a user edit.
                model.beginInit();
                model.setValue(field, null, rowIndex);
                model.endInit();
                break;
            }
            case "dclbusinessname": { // 申报业务名称
                // The business name is cleared outside init, unlike the welfare types.
                model.setValue(field, null, rowIndex);
                break;
            }
        }
        // Only the changed row of the grid is refreshed.
        this.getView()
                .updateView("entryentity", rowIndex);
    }

    /**
     * 获取当前焦点的申报展示方案
     */
    private String getCurrDecDisplayScmId() {
        // 当前焦点的行索引
        int currentRowIndex =
                getView().getService(IClientViewProxy.class)
                        .getEntryState("entryentity")
                        .getFocusRow();
        // 当前界面缓存数据
        DynamicObject entryRowEntity =
                this.getModel()
                        .getDataEntity(true)
                        .getDynamicObjectCollection("entryentity")
                        .get(currentRowIndex);
        // Returns the scheme id of the row that has focus in the client grid, read from the cached
        // data entity.
        return entryRowEntity.getString("dcldisplayscm.id");
    }

    /**
     * 修改当前焦点行的申报展示方案字段值
     *
     * @param displayScmId 当前焦点行展示方案id
     */
    private void updateDecDisplayScm(long displayScmId) {
        // An id of 0 is ignored, so a missing scheme never overwrites the row.
        if (displayScmId == 0L) {
            return;
        }
        int currentRowIndex =
                getView()
                        .getService(IClientViewProxy.class)
                        .getEntryState("entryentity")
                        .getFocusRow();
        this.getModel()
                .setValue("dcldisplayscm", displayScmId,
                        currentRowIndex);
    }


    /**
     * 申报规则加载申报展示方案说明
     *
     * @param rowIndex -1 加载所有行,否则只加载对应行
     */
    private void getInstructions(int rowIndex) {
        DynamicObject dataEntity = this.getModel()
                .getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        // The instructions are written between beginInit and endInit, so filling this computed
        // field is not treated as an edit.
        this.getModel()
                .beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            // With -1 every row is rebuilt; otherwise only the given row is.
            if (rowIndex == -1 || i == rowIndex) {
                DynamicObject entryDy = entryEntity.get(i);
                String instructionsTxt = DclRuleHelper.getInstructionsTxt(entryDy.getString("modifytype"),
                        entryDy.getString("haswelfaretype"),
                        entryDy.getDynamicObjectCollection("welfaretypemul"));
                entryDy.set("instructionstxt", instructionsTxt);
            }
        }
        this.getModel()
                .endInit();
        // The whole grid is refreshed because any number of rows may have changed.
        this.getView()
                .updateView("entryentity");
    }
}
