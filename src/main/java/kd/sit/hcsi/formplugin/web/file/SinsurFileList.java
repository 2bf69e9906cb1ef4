/*
 * Drives the social insurance file list page: it loads rows, formats a yes/no column, routes
 * toolbar operations and filters lookups. A custom data provider records in the page cache whether
 * all rows are selected. beforePackageData reads that flag and, for normal pages, fetches in one
 * query the ids of page rows that have a base. packageData then formats the issetsinsurbase column
 * from that set. Delete runs in two passes through a confirm dialog and the ISSECONDCONFIRM
 * option, and the status-change popup's close callback invokes a confirm operation whose
 * completion refreshes the list.
 */
package kd.sit.hcsi.formplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.file.SinsurFileServiceHelper;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.listpage.ListPageHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * 档案列表
 */

public final class SinsurFileList extends SITDataBaseList implements SinsurFileConstants {


    public static final String OP_DONOTHING_SALARYFILEHIS = "donothing_salaryfilehis";
    private static final Log LOGGER = LogFactory.getLog(SinsurFileList.class);
    /**
     * Key of the confirm button; its click listener is registered in registerListener so that
     * beforeClick can enforce the 5000-row selection cap.
     */
    private static final String BTNOK = "btnok";
    /**
     * Key of the list control, used both to pass F7 filter conditions and to read the selected
     * rows in beforeClick.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 变更保险状态弹框关闭回调动作标识
     */
    private static final String CALLBACK_FILECHANGESTATUS = "filechangestatus";
    /**
     * 二次确认
     */
    private static final String ISSECONDCONFIRM = "isSecondConfirm";

    /**
     * Ids of rows on the current page that have a base, replaced on each beforePackageData fill
     * and read per cell by packageData. When beforePackageData returns early, the set from the
     * last fill (empty at first) is kept; packageData formats nothing while it is null.
     */
    private Set<Long> fileIdsWithBase = new NullableConcurrentHashSet<>(16);
    private static final String COLUMN_ISSETSINSURBASE = "issetsinsurbase";

    /**
     * Puts the entity number, permission item id and parent F7 property into the show parameter's
     * custom params before the page builds, so later handlers that read these params find them.
     */
    @Override
    public void initialize() {
        FormShowParameter parameter = getView().getFormShowParameter();
        parameter.setCustomParam("customHREntityNumber", "hcsi_sinsurfile");
        parameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        parameter.setCustomParam("custom_parent_f7_prop", "adminorg");
    }


    /**
     * Installs the custom provider so every page fetch records the select-all flag in the page
     * cache; on history pages the status-change and related toolbar items are also hidden.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        SinSurFileLoadDataImpl sinSurFileLoadData = new SinSurFileLoadDataImpl(this.getView());
        args.setListDataProvider(sinSurFileLoadData);

        boolean isHisList = BaseDataHisHelper.isHisPage(this.getView());
        if (isHisList) {
            getView().setVisible(Boolean.FALSE, "bar_changesinsurstatus", "baritemap2", "sinsurbase");
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        // When all rows are selected there is no per-row base lookup, so the query below runs only
        // for a normal page of rows.
        String isSelectedAllRows = getView().getPageCache().get("isSelectedAllRows");
        if (HRStringUtils.isNotEmpty(isSelectedAllRows)
                && HRStringUtils.equals(isSelectedAllRows, Boolean.TRUE.toString())) {
            return;
        }
        // The version list page drops the issetsinsurbase column in beforeCreateListColumns, so
        // there is nothing to format there.
        if (isVersionListPage()) {
            return;
        }
        // Collects the ids of every row on the page so that a single query serves all of them
        // instead of one query per row.
        DynamicObjectCollection dynamicObjectCollection = evt.getPageData();
        List<Long> sinSurFileIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            sinSurFileIds.add(dynamicObject.getLong("id"));
        }

        fileIdsWithBase = SIBaseHelper.querySIBasesBySinSurFileIds(sinSurFileIds);
    }


    /**
     * Runs once per cell; only the issetsinsurbase column is formatted. For example, a row whose
     * primary key is in fileIdsWithBase shows "是", and any other row shows "否".
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        if (this.fileIdsWithBase == null) {
            return;
        }
        DynamicObject rowData = evt.getRowData();
        Object pkValue = rowData.getPkValue();
        ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case COLUMN_ISSETSINSURBASE:
                evt.setFormatValue(
                        this.fileIdsWithBase.contains(pkValue) ? ResManager.loadKDString("是", "SinsurFileList_2", "sit-hcsi-formplugin", new Object[0]) : ResManager.loadKDString("否", "SinsurFileList_3", "sit-hcsi-formplugin", new Object[0]));
                break;

            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }

    /**
     * History buttons are hidden on every list. On the version list page the base column is
     * removed and the number hyperlink is turned off, so billListHyperLinkClick cannot open a file
     * from a version row.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"deletehisbtn", "confirmchange", "hisoperation"});
        if (isVersionListPage()) {
            // An explicit iterator lets columns be removed during the loop without a
            // ConcurrentModificationException.
            Iterator<IListColumn> iterator = args.getListColumns().iterator();
            while (iterator.hasNext()) {
                IListColumn listColumn = iterator.next();
                if (COLUMN_ISSETSINSURBASE.equals(listColumn.getListFieldKey())) {
                    iterator.remove();
                    continue;
                }
                if ("number".equals(listColumn.getListFieldKey())) {
                    listColumn.setHyperlink(false);
                }
            }
        }
    }

    /**
     * Has an empty body with no super call, so no inherited beforeBindData logic runs for this
     * list.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
    }

    /**
     * 工具栏按钮事件
     *
     * @param args -
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            // The platform's default new action is cancelled, and a custom modal add form opens in
            // its place.
            case "new":
                args.setCancel(true);
                openAddNewFile();
                break;
            case "audit": {
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // With nothing selected the audit is cancelled and no batch size is set, but the
                // isListPage variable is still written to the option.
                if (selectedRows.isEmpty()) {
                    args.setCancel(true);
                }
                if (!args.isCancel()) {
                    this.setBatchSize(formOperate);
                }
                formOperate.getOption().setVariableValue("isListPage", Boolean.TRUE.toString());
                break;
            }
            // Two-pass delete. The first pass has no ISSECONDCONFIRM variable, so it cancels and
            // shows a confirm dialog. confirmCallBack then re-invokes with the variable set to
            // true, and that pass skips this block and runs the delete. The batch size is set on
            // both passes.
            case "donothing_delete": {
                // 删除
                this.setBatchSize(formOperate);
                String isDeleteConfirm = formOperate.getOption().getVariableValue(ISSECONDCONFIRM, "");
                // 确认框显示
                if (SITStringUtils.isEmpty(isDeleteConfirm)) {
                    // 提示信息不同
                    args.setCancel(true);
                    // The wording depends on whether the entity is configured to need auditing,
                    // because that changes what happens to draft and audited files.
                    boolean needAudit = HRBaseDataConfigUtil.getAudit("hcsi_sinsurfile");
                    String confirmMsg;
                    if (needAudit) {
                        confirmMsg =
                                ResManager.loadKDString(
                                        "暂存的档案会直接删除，已审核的档案将置为已废弃，确认继续？",
                                        "SinsurFileList_4",
                                        "sit-hcsi-formplugin",
                                        new Object[0]);

                    } else {
                        confirmMsg =
                                ResManager.loadKDString(
                                        "档案将置为已废弃，确认继续？",
                                        "SinsurFileList_5",
                                        "sit-hcsi-formplugin",
                                        new Object[0]);
                    }

                    // The callback id must match the one checked in confirmCallBack, or the second
                    // pass never starts.
                    ConfirmCallBackListener confirmCallBack =
                            new ConfirmCallBackListener("donothing_delete_confirm", this);
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBack);
                }
                break;
            }
            case "do_changesinsurstatus":
                args.setCancel(true);
                // 变更保险状态
                openFileChangeStatusPage();
                break;
            default:
                break;
        }
    }


    /**
     * 打开档案变更保险状态页面
     */
    private void openFileChangeStatusPage() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With no selection the method returns silently, with no popup and no tip.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // Primary keys are converted to Long for the id filter; collecting them into a Set drops
        // any duplicates.
        Set<Long> pkIds = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .map(pkId -> ObjectConverter.convert(pkId, Long.class, false))
                .collect(Collectors.toSet());

        // Only current-version files in status A or C qualify. If none of the selection qualifies,
        // a tip is shown instead of the popup.
        QFilter filter = new QFilter("id", "in", pkIds);
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "in", new String[]{"A", "C"});

        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurfile");
        Date bsed = null;
        String sinsurStatus = null;
        // 仅选中一条档案时携带其保险状态和当前生效日期，多条时不携带
        int index = 0;
        // A limit of 2 is enough to tell one qualifying row from several. With one row, its bsed
        // and sinsurstatus go to the popup. With two, the second iteration resets both to null, so
        // the popup opens without defaults.
        try (DataSet dataSet = helper.queryDataSet("openFileChangeStatusPagehcsi_sinsurfile", "id,bsed,sinsurstatus", filter.toArray(), null, 2)) {
            for (Row row : dataSet) {
                if (index == 0) {
                    bsed = row.getDate("bsed");
                    sinsurStatus = row.getString("sinsurstatus");
                } else {
                    bsed = null;
                    sinsurStatus = null;
                }
                index++;
            }
        }

        // index counts the rows read, at most 2; zero means no selected file passed the filter.
        if (index == 0) {
            this.getView().showTipNotification(HCSIErrInfoEnum.FILE_CHANGE_INSURE_STATUS.getErrInfo());
            return;
        }
        openFileChangeStatusPageCore(sinsurStatus, bsed);
    }

    /**
     * 打开页面
     *
     * @param sinsurStatus 状态
     * @param bsed         当前生效日期
     */
    private void openFileChangeStatusPageCore(String sinsurStatus, Date bsed) {
        // Opens a modal whose close is routed to closedCallBack under CALLBACK_FILECHANGESTATUS.
        // bsed is passed as a yyyy-MM-dd string, or null when several files were selected.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hcsi_filechangestatus");
        showParameter.setHasRight(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FILECHANGESTATUS));
        showParameter.setCustomParam("sinsurstatus", sinsurStatus);
        showParameter.setCustomParam("bsed", bsed != null ? SITDateTimeUtils.format(bsed, "yyyy-MM-dd") : null);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置批量操作的批次大小
     */
    private void setBatchSize(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        // The batch size is passed as the string "1000", the type the option's variable map holds.
        option.setVariableValue("batchop_batchsize", "1000");
    }

    /**
     * 列表过滤条件及排序处理
     *
     * @param setFilterEvent 参数
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        LOGGER.info("------------SinsurFileList.setFilter-----------------setFilterEvent.getQFilters：{}", setFilterEvent.getQFilters());
        // Default HR filters added by the base list are stripped before this list adds its own
        // conditions.
        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), setFilterEvent.getQFilters());
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // f7type is set only when the list is opened as an F7 picker. In that case, any status
        // filter that is not an "in" comparison and any datastatus filter are removed. Type "1"
        // then excludes statuses B and E.
        String type = showParameter.getCustomParam("f7type");
        if (SITStringUtils.isNotEmpty(type)) {
            setFilterEvent.getQFilters().removeIf(filter -> filter != null && ("status".equals(filter.getProperty()) && !SITStringUtils.equals(filter.getCP(), "in") || "datastatus".equals(filter.getProperty())));
            if (SITStringUtils.equals("1", type)) {
                setFilterEvent.getQFilters().add(new QFilter("status", "not in", Arrays.asList("B", "E")));
            }
        }
        // On history pages the metadata ordering gets "id desc" appended as a final tie-breaker,
        // so rows with equal sort keys keep a stable order.
        boolean isHisList = BaseDataHisHelper.isHisPage(this.getView());
        if (isHisList) {
            StringJoiner orderFromMetaCfg = ListPageHelper.getOrderFromMetaCfg("hcsi_sinsurfile", false, false);
            orderFromMetaCfg.add("id desc");
            setFilterEvent.setOrderBy(orderFromMetaCfg.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = args.getOperateKey();
        switch (operKey) {
            // The result message is shown only on success. setCancelRefresh(false) makes the list
            // refresh after a delete either way, so discarded or removed files disappear.
            case "donothing_delete":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            // This operation is invoked from closedCallBack after the status popup confirms;
            // refreshing shows the changed insurance statuses.
            case "do_changesinsurstatusconfirm":
                // 刷新列表
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the Yes result on the delete confirm continues. A fresh option carrying
        // ISSECONDCONFIRM=true makes beforeDoOperation skip the dialog on the second pass. Cancel
        // leaves the delete undone.
        if ("donothing_delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            OperateOption option = OperateOption.create();
            option.setVariableValue(ISSECONDCONFIRM, Boolean.TRUE.toString());
            this.getView().invokeOperation("donothing_delete", option);
        }
    }


    /**
     * 打开新增页面
     */
    private void openAddNewFile() {
        // Opens the file form as a fixed-size modal in add-new mode. Its "addnew" close callback
        // opens the saved file by the id the form returns.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hcsi_sinsurfile");
        StyleCss css = new StyleCss();
        css.setWidth("1100px");
        css.setHeight("758px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setPermissionItemId("47156aff000000ac");
        showParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
        showParameter.setCustomParam("customStatus", OperationStatus.ADDNEW.name());
        this.getView().showForm(showParameter);
    }


    /**
     * 列表编号超链接点击，打开档案详情
     *
     * @param args 事件对象
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the number column is handled. In lookup mode the event is not cancelled, so the
        // platform's default click behaviour stays.
        String colKey = args.getFieldName();
        switch (colKey) {
            case "number":
                LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...1");
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                //如果不是查找引用才处理
                if (!listShowParameter.isLookUp()) {
                    LOGGER.info("SinsurFileList.billListHyperLinkClick.NUMBER begin...2");
                    this.openFileFormView(args);
                }

                break;
            default:
                break;
        }
    }


    /**
     * 打开档案form
     *
     * @param hyperLinkClickArgs 超链接参数
     */
    private void openFileFormView(HyperLinkClickArgs hyperLinkClickArgs) {
        // The default hyperlink navigation is cancelled first, then the file is opened by the
        // primary key of the focused row.
        hyperLinkClickArgs.setCancel(true);
        BillList list = (BillList) hyperLinkClickArgs.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) list.getFocusRowPkId();
        doShowFile(pkId);
    }

    /**
     * 打开档案
     *
     * @param fileId 档案id
     */
    private void doShowFile(Long fileId) {
        // The file is reloaded by id. A null result means it was deleted after the list loaded, so
        // an error is shown instead of opening it.
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter qFilter = new QFilter("id", "=", fileId);
        DynamicObject fileDyObj = fileHelper.loadDynamicObject(qFilter);

        if (fileDyObj == null) {
            this.getView().showErrorNotification(HCSIErrInfoEnum.FILE_HAD_BEEN_DELETED.getErrInfo());
            return;
        }

        SinsurFileServiceHelper.openFileBase(
                fileDyObj,
                this.getView(),
                false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value for the status popup means it was closed without confirming, and
        // then no operation runs.
        Object returnData = closedCallBackEvent.getReturnData();
        switch (closedCallBackEvent.getActionId()) {
            case CALLBACK_FILECHANGESTATUS:
                // 选择变更日期和保险状态后确定并提交
                if (returnData != null) {
                    // 操作参数
                    OperateOption option = OperateOption.create();
                    // The popup's return data is serialised to JSON and passed with dataSrc PAGE,
                    // so the confirm operation receives the chosen change date and status.
                    option.setVariableValue("changeSinsurStatus", Boolean.TRUE.toString());
                    // 返回数据来源（弹框页面）
                    option.setVariableValue("dataSrc", "PAGE");
                    option.setVariableValue("returnData", SerializationUtils.toJsonString(returnData));
                    // 执行操作
                    this.getView().invokeOperation("do_changesinsurstatusconfirm", option);
                }
                break;
            case "addnew":
                // The add form returns the new file's Long id. Null or 0 means nothing was saved,
                // so no file opens.
                Long pkId = (Long) closedCallBackEvent.getReturnData();
                if (null != pkId && pkId != 0) {
                    this.doShowFile(pkId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Conditions for F7 pickers in the filter container are added to the lookup's filter list
        // through the list control.
        FilterContainerListHelper.setQFilters((BillList) this.getControl(BILLLISTAP), args.getQfilters(),
                args.getRefEntityId(), "31");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Narrows the choices in column filters. Employee groups are limited to those of the hcsi
        // app, and the welfare payer to organisations the user holds permission for.
        super.filterColumnSetFilter(args);
        final List<QFilter> filters = args.getQFilters();
        Optional<List<Long>> permOrgs =
                SITPermissionServiceHelper.getPermOrgsOpt(this.getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sinsurfile", "47150e89000000ac");
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name":
            case "empgroup.id":
                // 按社保应用过滤可选的人员组
                List<Long> empgoupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("hcsi");
                QFilter empGroupFilter = new QFilter("id", "in", empgoupIds);
                filters.add(empGroupFilter);
                break;
            case "welfarepayer.name":
            case "welfarepayer.id":
                // 过滤出福利缴纳方是我可以操作的缴纳组织
                permOrgs.ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();

        // The cap applies only when this list was opened from the hcsi_genbasepre form. More than
        // 5000 selected rows cancels the click, so exactly 5000 passes and 5001 is blocked.
        if (BTNOK.equals(key) && SITStringUtils.isNotEmpty(parentFormId)) {
            if ("hcsi_genbasepre".equals(parentFormId)) {
                BillList bill = (BillList) this.getView().getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = bill.getSelectedRows();
                if (selectedRows != null && selectedRows.size() > 5000) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "最多选择5000条数据。",
                            "SinsurFileList_1",
                            "sit-hcsi-formplugin",
                            new Object[0]));
                }
            }
        }
    }



    /**
     * Data provider that passes rows through unchanged and shares the select-all state with the
     * plugin through the page cache, since it holds only the view and not the plugin.
     */
    static class SinSurFileLoadDataImpl extends ListDataProvider {

        private IFormView formView;

        private SinSurFileLoadDataImpl(IFormView formView) {
            this.formView = formView;
        }

        protected boolean isOnlyPK4SelectedAllRows() {
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The flag is written after super.getData so it matches the query builder state of
            // this very fetch. It is rewritten on every fetch, so a later normal page resets it to
            // false before beforePackageData reads it.
            DynamicObjectCollection sinSurFiles = super.getData(start, limit);

            if (this.getQueryBuilder().isSelectedAllRows()) {
                formView.getPageCache().put("isSelectedAllRows", Boolean.TRUE.toString());
            } else {
                formView.getPageCache().put("isSelectedAllRows", Boolean.FALSE.toString());
            }

            return sinSurFiles;
        }
    }

    /**
     * True only when the hisPage custom param equals the version-list page value; a list opened
     * without that param is treated as not a version list.
     */
    private boolean isVersionListPage() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String hisPage = (String) customParams.get("hisPage");
        return HRStringUtils.equals(HisPageEnum.VERSION_LIST_PAGE.getPage(), hisPage);
    }
}
