/*
 * Drives a list page of per-person social insurance calculation details whose item columns are
 * built at run time. onGetControl swaps the configured list control for a SitEntityTypeBillList
 * built on a cloned entity type, and getEntityType adds one property per insured item to that
 * clone; the items come from the task or from a display scheme. beforeCreateListColumns builds the
 * matching columns. CalDetailResultLoadDataImpl fills item values into each page and computes
 * totals. beforePackageData collects the rows whose insured file has repaid repay details;
 * packageData marks them, and a link on that column opens those details in a drawer.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.business.helper.listpage.FilterContainerListHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.tab.UpdateTabNameHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * 社保福利算薪明细基础模板
 *
 */
public final class CalPersonBaseTplList extends SITDataBaseList {
    private final Log log = LogFactory.getLog(CalPersonBaseTplList.class);
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String CURRENCY_KEY = "salarydetailcurrency_c";
    /**
     *  已退费的社保福利台账列标识
     */
    public static final String KEY_VIEW_REF_REPAY_DET = "viewrefrepaydet";
    /**
     * Created once in createBillList and returned on every later call, so onGetControl always
     * hands back the same list control.
     */
    private SitEntityTypeBillList billList;
    /**
     * Assigned in getEntityType and read by the inner data provider for display scheme lookups, so
     * the entity type must be built before the provider loads a page with a scheme.
     */
    private IFormView pageView;
    /**
     * Rebuilt for each page in beforePackageData and read per cell in packageData; holds the ids
     * of calculation rows whose insured file has repaid repay details in this task.
     */
    private Set<Long> hasRefRePayDetCalPersonIds;

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        // Runs once per page before any cell is packaged, so the set consulted by packageData
        // always matches the rows being shown.
        initHasRefRePayDetCalPersonIds(evt);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = evt.getRowData();
        // Only the repay-detail column is changed: rows in the set get the formatted value "1",
        // and every other row and column keeps the platform's value.
        switch (fieldKey) {
            case KEY_VIEW_REF_REPAY_DET:
                if (hasRefRePayDetCalPersonIds.contains(rowData.getLong("id"))) {
                    evt.setFormatValue("1");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        // When opened from the adjust page the event is left untouched; otherwise totals load
        // first only if the custom param showsummary is Boolean TRUE.
        if (!isFromAdjustPage()) {
            args.setSumDataLoadOnFirst(isSumDataLoadOnFirst());
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registers the two header labels so their clicks reach click() and open the period or
        // welfare payer record.
        this.addClickListeners("periodname", "welfarename");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Long displaySchId = getDisplaySchemaId();
        // The style update to the list control is applied only when a display scheme id was passed
        // in the show parameters.
        if (displaySchId != null) {
            // 算薪结果明细过滤条件隐藏
            Map<String, Object> paramMap = new HashMap<>(1);
            paramMap.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiLl8xZVhPV285NiB7XG4gICBkaXNwbGF5Om5vbmU7XG59XG4ifQ");
            this.getView().updateControlMetadata(KEY_BILL_LIST_AP, paramMap);
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        // The header labels and the tab name are filled only for the hcsi_calpersonlist form. The
        // custom params welfarename, periodname and tasknumber are cast to String, and the tab
        // title is suffixed with the task number.
        if (HRStringUtils.equals("hcsi_calpersonlist", formId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Label welfarLable = this.getControl("welfarename");
            Label periodLable = this.getControl("periodname");
            Label taskNumberLable = this.getControl("tasknumber");
            welfarLable.setText((String) customParams.get("welfarename"));
            periodLable.setText((String) customParams.get("periodname"));
            taskNumberLable.setText((String) customParams.get("tasknumber"));
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), (String) customParams.get("tasknumber"));
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs event) {
        super.getEntityType(event);
        // 动态属性的实体
        event.setNewEntityType(this.getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        Control customControl = null;
        // Only the billlistap key is replaced; any other key leaves the control the base class
        // resolved.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }

        if (customControl != null) {
            event.setControl(customControl);
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Passes the list control, the F7 filters and the referenced entity to the helper so the
        // filter-panel F7 choices are restricted through it.
        FilterContainerListHelper.setQFilters((BillList) this.getControl(KEY_BILL_LIST_AP), args.getQfilters(), args.getRefEntityId(), "31");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode every hyperlink keeps the default behaviour and nothing else is done.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // A click on the repay-detail column cancels the default link handling and opens the
        // drawer of repaid repay details for the focused row instead.
        if (HRStringUtils.equals(KEY_VIEW_REF_REPAY_DET, fieldName)) {
            args.setCancel(true);
            openRefRepayDetList();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 社保期间
            case "periodname":
                // periodid, and welfareid below, must be numeric strings: Long.parseLong throws
                // NumberFormatException on null or on non-digit text.
                String periodId = this.getView().getFormShowParameter().getCustomParam("periodid");
                this.viewBaseData("sitbs_sinsurperiod", Long.parseLong(periodId), "sitbs_sinsurperiod");
                break;

            // 福利发放组织
            case "welfarename":
                String welfareId = this.getView().getFormShowParameter().getCustomParam("welfareid");
                this.viewBaseData("sitbs_welfarepayer", Long.parseLong(welfareId), "sitbs_welfarepayer");
                break;

            default:
                break;
        }
    }


    /**
     * Builds columns in one of two modes. Without a scheme, every task item is appended to the
     * platform columns and four fixed columns are frozen. With a scheme, the scheme alone decides
     * which columns appear, their order, their captions and which are frozen. Finally the order-by
     * is set on the list control.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        log.info("beforeCreateListColumns begin");
        long startTime = System.currentTimeMillis();
        Long displaySchId = getDisplaySchemaId();
        String orderBy = "sinsurfilev.number asc";
        Set<String> freezeColSet = null;
        List<IListColumn> newColumns = null;
        // No display scheme: the columns come from loadCalResultDetailInfo, which appends in
        // place, so newColumns is the same list as columns.
        if (displaySchId == null) {
            newColumns = loadCalResultDetailInfo(columns);
            freezeColSet = new HashSet<>(16);
            freezeColSet.add("filenumberdb");
            freezeColSet.add("namedb");
            freezeColSet.add("empnumberdb");
            freezeColSet.add("sinsurperiod.name");
            args.setListColumns(columns);
        } else {
            // 清除用户配置缓存
            UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hcsi_calperson");
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            String order = (String) resultMap.get("orderBy");
            if (SITStringUtils.isNotEmpty(order)) {
                orderBy = order;
            }
            // A scheme may carry no freeze set; an empty set is used instead so the freeze loop
            // below fixes no column.
            freezeColSet = (Set<String>) resultMap.get("freezeColSet");
            if (freezeColSet == null) {
                freezeColSet = new HashSet<>(0);
            }
            // 添加自定义列
            newColumns = loadDisplaySchColumn(columns, resultMap);
        }
        args.setListColumns(newColumns);
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        // The control's default order is the insured file number. setFilter sets its own order on
        // the query through getOrderBy, which falls back to a different default.
        billList.setOrderBy(orderBy);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListColumns end,cost time {}", costTime);
        log.info("freezeCol = {},billId = {},order by = {}", freezeColSet.toString(), this.getCurrentEntity(), orderBy);
        // Freezing runs after the final list is set and matches on list field key, so a frozen key
        // missing from the columns is simply ignored.
        for (IListColumn iListColumn : args.getListColumns()) {
            String listFieldKey = iListColumn.getListFieldKey();
            if (freezeColSet.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        // The default provider is replaced after super has run, so every page load and every total
        // goes through CalDetailResultLoadDataImpl.
        args.setListDataProvider(new CalDetailResultLoadDataImpl());
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,cost time {}", costTime);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Rewrites filters on the standard id into filters on the standard name for
        // sitbs_sinsurstd through the helper.
        UpdateQFilterHelper.updateQFilter(event.getQFilters(), "sinsurstdv.id", "sinsurstdv.name", "sitbs_sinsurstd");
        Long taskId = this.getSInsurTaskId();
        // The operation key for the data-permission rule is read from the page cache under pageId
        // plus "export_adjustdata". If that is missing or empty, the custom param
        // donothing_adjustdetail is used instead.
        String operationKey = this.getPageCache().get(this.getView().getPageId() + "export_adjustdata");
        if (operationKey == null || operationKey.isEmpty()) {
            operationKey = this.getView().getFormShowParameter().getCustomParam("donothing_adjustdetail");
        }
        // Rows are always limited to the current task, and then further narrowed by the authorized
        // data rule for that operation key.
        QFilter filter = new QFilter("sinsurtask", "=", taskId);
        filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operationKey));
        event.getQFilters().add(filter);
        event.setOrderBy(getOrderBy());
    }

    /**
     * 获取排序条件
     *
     */
    private String getOrderBy() {
        // Without a scheme, rows are sorted by the sort code of the person's position-organisation
        // relation. A non-empty scheme orderBy replaces it, e.g. "sinsurfilev.number asc" is
        // returned as given.
        String orderBy = "empposorgrel.sortcode asc";
        Long displaySchId = getDisplaySchemaId();
        if (displaySchId == null) {
            return orderBy;
        }
        Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
        String order = (String) resultMap.get("orderBy");
        if (SITStringUtils.isNotEmpty(order)) {
            orderBy = order;
        }
        log.info("order by = {}", orderBy);
        return orderBy;
    }

    /**
     * 获取本任务下险种项目和/或合计项目
     *
     */
    private List<InsuredStandard> getInsuredStandardList() {
        log.info("CalPersonBaseTplList.getInsuredStandardList: start getInsuredStandardList");
        long startTime = System.currentTimeMillis();
        // Returns the task's insurance items and combined items, with the true flag passed to the
        // helper; the cost of the call is logged.
        List<InsuredStandard> dataList = SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTask(this.getSInsurTaskId(), true);
        log.info("CalPersonBaseTplList.getInsuredStandardList: getInsuredStandardList finish,cost:{} ms", System.currentTimeMillis() - startTime);
        return dataList;
    }

    protected String getCurrentEntity() {
        // The view is cast to ListView, so this only works when the plugin runs on a list view;
        // the bill form id is used as the entity id everywhere.
        return ((ListView) this.getView()).getBillFormId();
    }

    /**
     * @description: 获取列表数据
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        /**
         * Set to true the first time the platform asks for primary keys only when selecting all
         * rows; from then on getData returns the base rows unchanged and skips the item filling.
         */
        boolean isSelectAllRows = false;

        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the page's base rows, then adds the item properties to the page's row type and
            // has the service write item values into each row. It then registers sum fields and,
            // with a scheme highlight color, colors the cells the service reported.
            DynamicObjectCollection detailDataCol = super.getData(start, limit);
            // Empty or null pages, and primary-key-only loads, are returned as they are, with no
            // item lookup and no extra service call.
            if (detailDataCol == null || detailDataCol.isEmpty() || isSelectAllRows) {
                return detailDataCol;
            }
            // 获取任务下险种项目和/或合计项目信息
            Long displaySchId = getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            String highlightColor = null;
            long startTime = System.currentTimeMillis();
            if (displaySchId == null) {
                insuredStandardList = getInsuredStandardList();
            } else {
                // With a scheme, insurance items come first and sum items after them. A missing
                // insuranceItemList or sumItemList in the scheme map would make addAll throw a
                // NullPointerException.
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);
                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
                highlightColor = (String) resultMap.get("highlightColor");
            }
            log.info("get item finish,cost:{} ms", System.currentTimeMillis() - startTime);
            addItemProp(insuredStandardList, detailDataCol.getDynamicObjectType());
            // Filled by the service with row index to the column keys it reported for that row;
            // setHigLightColor turns each entry into a colored cell.
            Map<Integer, Set<String>> resultCoverMap = new HashMap<>(detailDataCol.size());
            SocialDetailResultService.getInstance().inputDetailResultToDetailCol(detailDataCol, insuredStandardList,
                    getCurrentEntity(), resultCoverMap);
            // Sum fields are registered only outside the adjust page, matching
            // sumDataLoadOnFirstSet, which also leaves that page untouched.
            if (!isFromAdjustPage()) {
                setSumFields(insuredStandardList);
            }
            if (SITStringUtils.isNotEmpty(highlightColor)) {
                setHigLightColor(resultCoverMap, highlightColor);
            }
            return detailDataCol;
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            // Adds one total per amount item to the platform totals. Plain items get their column
            // total straight from getSumValue. Sum items get the total of their member insurance
            // items. Every other amount column gets 0.00, so no amount column is left without a
            // total.
            List<SummaryResult> summaryResults = super.getSummaryResults();
            List<QFilter> qFilters = new ArrayList<>(this.getQFilters());
            Long displaySchId = getDisplaySchemaId();
            List<InsuredStandard> insuredStandardList = null;
            if (displaySchId == null) {
                // 获取本任务下险种信息
                insuredStandardList = getInsuredStandardList();
            } else {
                Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, pageView);
                List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
                List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
                insuredStandardList = new ArrayList<>(10);
                insuredStandardList.addAll(insuranceItemList);
                insuredStandardList.addAll(sumItemList);
            }

            List<Long> itemIds = new ArrayList<>(10);
            List<Long> sumLineitemIds = new ArrayList<>(10);
            // Only amount-type items are totalled. Type "2" marks a sum item, whose id goes to
            // sumLineitemIds; any other type is treated as an insurance item id.
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    if (SITStringUtils.equals(insuredStandard.getType(), "2")) {
                        sumLineitemIds.add(insuredItemId);
                    } else {
                        itemIds.add(insuredItemId);
                    }
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
            // Loads each sum item's member insurance items; one row is returned per member, so
            // groupingBy by id collects the members of each sum item.
            DynamicObjectCollection sumItems = helper.queryOriginalCollection("id,entryentity.insuranceitem.id", new QFilter("id", "in", sumLineitemIds).toArray());
            Map<Long, List<DynamicObject>> sumItemMap = sumItems.stream().collect(Collectors.groupingBy(item -> item.getLong("id")));
            for (DynamicObject sumItem : sumItems) {
                // Member ids are added to itemIds so the single getSumValue query also returns
                // their totals; the sum item totals are then built from them without a second
                // query.
                itemIds.add(sumItem.getLong("entryentity.insuranceitem.id"));
            }
            qFilters.add(new QFilter("entryentity.insuranceitem.id", "in", itemIds));
            // The current list filters plus the item id restriction are passed in; the result maps
            // insurance item id to its total over all filtered rows.
            Map<Long, BigDecimal> resultMap = SocialDetailResultService.getInstance().getSumValue(qFilters);
            Set<String> hasValueSummarySet = new HashSet<>(insuredStandardList.size());
            for (Map.Entry<Long, BigDecimal> entry : resultMap.entrySet()) {
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(entry.getValue());
                numberPrecision.setPrecision(2);
                // Every returned id gets the column key "i" plus the id with two decimals,
                // including members that were queried only on behalf of a sum item.
                String columnKey = "i" + entry.getKey();
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(columnKey);
            }
            // Example: sum item 9 with members 1 and 2 and totals {1: 10.50, 2: 4.25} gives column
            // "s9" = 14.75. A member with no total adds nothing, so a sum item whose members are
            // all missing shows 0.
            for (Map.Entry<Long, List<DynamicObject>> entry : sumItemMap.entrySet()) {
                List<DynamicObject> items = entry.getValue();
                BigDecimal value = BigDecimal.ZERO;
                for (DynamicObject item : items) {
                    BigDecimal itemValue = resultMap.get(item.getLong("entryentity.insuranceitem.id"));
                    if (itemValue != null) {
                        value = value.add(itemValue);
                    }
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(value);
                numberPrecision.setPrecision(2);
                String columnKey = "s" + entry.getKey();
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
                hasValueSummarySet.add(columnKey);
            }
            // Amount items whose getColumnKey result is not among the keys already emitted get an
            // explicit 0.00 total, so those columns show zero rather than blank.
            for (InsuredStandard item : insuredStandardList) {
                if (SitDataTypeEnum.AMOUNT.getId() != item.getDataTypeId()) {
                    continue;
                }
                String columnKey = SocialInsuranceCalHelper.getColumnKey(item);
                if (hasValueSummarySet.contains(columnKey)) {
                    continue;
                }
                NumberPrecision numberPrecision = new NumberPrecision();
                numberPrecision.setResult(new BigDecimal("0.00"));
                numberPrecision.setPrecision(2);
                SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                summaryResult.setNumberPrecision(numberPrecision);
                summaryResults.add(summaryResult);
            }
            return summaryResults;
        }

        /**
         * Registers one summed list field per amount item, keyed by String.valueOf of the item id
         * and captioned with the item name; the previous sum field list on the query builder is
         * replaced.
         */
        private void setSumFields(List<InsuredStandard> insuredStandardList) {
            List<ListField> listFields = new ArrayList<>(10);
            for (InsuredStandard insuredStandard : insuredStandardList) {
                Long dataTypeId = insuredStandard.getDataTypeId();
                Long insuredItemId = insuredStandard.getInsuredItemId();
                String columnKey = String.valueOf(insuredItemId);
                if (dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                    ListField field = new ListField();
                    field.setKey(columnKey);
                    field.setListFieldKey(columnKey);
                    field.setSummary(1);
                    field.setFieldName(insuredStandard.getInsuredItemName());
                    field.setListFieldKey(columnKey);
                    listFields.add(field);
                }
            }
            this.getQueryBuilder().setSumFields(listFields);
        }
    }

    /**
     * Builds one CellStyle per row and reported column and replaces the list's cell styles with
     * them. Example: {0: {i5}, 3: {i5, s9}} yields three styles, all in highlightColor. Rows with
     * an empty set add nothing.
     */
    private void setHigLightColor(Map<Integer, Set<String>> resultCoverMap, String highlightColor) {
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        List<CellStyle> cellStyleList = new ArrayList<>(resultCoverMap.size());
        for (Map.Entry<Integer, Set<String>> entry : resultCoverMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            for (String columnKey : entry.getValue()) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(highlightColor);
                cs.setRow(entry.getKey());
                cellStyleList.add(cs);
            }
        }
        billList.setCellStyle(cellStyleList);
    }

    /**
     * 获取动态的数据包实体
     *
     */
    private MainEntityType getEntityType() {
        EntityMetadataCache.getDataEntityTypeNoCache(this.getCurrentEntity());
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getCurrentEntity());
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException ex) {
            log.error("getNewEntityType: ", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        if (mainEntityType == null) {
            return mainType;
        }
        long startTime = System.currentTimeMillis();
        Long displaySchId = getDisplaySchemaId();
        List<InsuredStandard> insuredStandardList = null;
        if (displaySchId == null) {
            insuredStandardList = getInsuredStandardList();
        } else {
            Map<String, Object> resultMap = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(displaySchId, this.getView());
            List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
            List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
            insuredStandardList = new ArrayList<>(10);
            insuredStandardList.addAll(insuranceItemList);
            insuredStandardList.addAll(sumItemList);
        }
        // Captures the view here so the inner data provider, which reads pageView, can look up the
        // display scheme later.
        pageView = getView();
        long endTime = System.currentTimeMillis();
        log.info("getEntityType insuredStandardList use time: {}", endTime - startTime);
        startTime = System.currentTimeMillis();
        addItemProp(insuredStandardList, mainEntityType);
        endTime = System.currentTimeMillis();
        log.info("getEntityType addItemProp use time: {}", endTime - startTime);
        return mainEntityType;
    }

    /**
     * 动态创建的列表
     *
     */
    private BillList createBillList(String key) {
        // Memoized: only the first call builds the control. Its entity type comes from
        // getEntityType, so the dynamic properties exist before any column or row is bound.
        if (this.billList != null) {
            return this.billList;
        }
        // 使用自定义的BillList(SitEntityTypeBillList)，保证动态列属性和实体都是正确的
        this.billList = new SitEntityTypeBillList(this.getEntityType());
        this.billList.setKey(key);
        this.billList.setEntityId(this.getCurrentEntity());
        ListView listView = (ListView) this.getView();
        this.billList.setBillFormId(listView.getBillFormId());
        this.billList.setView(listView);
        long startTime = System.currentTimeMillis();
        // 替换billlist到容器中（配置在容器中的控件实际上不执行创建列表操作）
        Container rootControl = this.getView().getRootControl();
        // The new control replaces the configured one inside the root container tree, so the page
        // renders and uses the run-time list.
        this.replaceBillList(rootControl.getItems(), this.billList);
        long endTime = System.currentTimeMillis();
        log.info("createBillList replaceBillList use time:" + (endTime - startTime));
        return this.billList;
    }

    private Long getDisplaySchemaId() {
        // The custom param must be a Long or null; null means no display scheme, and every caller
        // branches on that.
        return this.getView().getFormShowParameter().getCustomParam("displaySchId");
    }

    private boolean isSumDataLoadOnFirst() {
        return Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("showsummary"));
    }

    private Long getSInsurTaskId() {
        return this.getView().getFormShowParameter().getCustomParam("taskId");
    }

    private Boolean isFromAdjustPage() {
        String pageFrom = this.getView().getFormShowParameter().getCustomParam("pageFrom");
        // True only when the custom param pageFrom equals "adjustPage"; a missing param gives
        // false.
        return "adjustPage".equals(pageFrom);
    }

    /**
     * 替换列表到容器中
     *
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                this.replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * 添加社保险种和福利险种项目字段
     */
    private void addItemProp(List<InsuredStandard> insuredStandardList, DynamicObjectType mainEntityType) {
        if (insuredStandardList == null || insuredStandardList.size() == 0) {
            return;
        }
        for (InsuredStandard insuredStandard : insuredStandardList) {
            Long insuredItemId = insuredStandard.getInsuredItemId();
            String insuredItemName = insuredStandard.getInsuredItemName();
            Long dataTypeId = insuredStandard.getDataTypeId();
            int dataLength = insuredStandard.getDataLength();
            int scale = insuredStandard.getScale();
            String columnKey = SocialInsuranceCalHelper.getColumnKey(insuredStandard);
            if (dataTypeId.equals(SitDataTypeEnum.TEXT.getId())) {
                TextProp property = getTextProp(dataLength, insuredItemName, columnKey);
                mainEntityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
                DecimalProp property = getDecimalProp(scale, insuredItemName, columnKey);
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(insuredItemName);
                summaryToField.setSumType(1);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
            } else if (dataTypeId.equals(SitDataTypeEnum.DATE.getId())) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(insuredItemName));
                mainEntityType.addProperty(property);
            }
        }
    }

    /**
     * 加载算薪结果明细数据
     *
     */
    private List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {
        // Appends a column for every task item to the given list in place and returns that same
        // list.
        long startTime = System.currentTimeMillis();
        //获取险种基础设置
        List<InsuredStandard> insuredStandardList = getInsuredStandardList();
        //添加险种基数/金额,项目 到动态列
        this.addItemColumn(insuredStandardList, columns);
        long endTime = System.currentTimeMillis();
        log.info("CalPersonBaseTplList.loadCalResultDetailInfo addItemColumn use time: {}", endTime - startTime);
        return columns;
    }

    /**
     * 创建list列
     *
     */
    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        return col;
    }

    private void addItemColumn(List<InsuredStandard> insuredStandardList, List<IListColumn> columns) {
        // Null items yield no column and are skipped, so the appended columns follow the item
        // order minus those gaps.
        IListColumn column = null;
        for (InsuredStandard insuredStandard : insuredStandardList) {
            column = createItemColumn(insuredStandard);
            if (column != null) {
                columns.add(column);
            }
        }
    }

    /**
     * Number and amount items get a decimal column that shows zeros and is summed. Text, date and
     * every other type get a plain list column; the property type set in addItemProp still
     * controls the value.
     */
    private IListColumn createItemColumn(InsuredStandard insuredStandard) {
        if (insuredStandard == null) {
            return null;
        }
        String columnKey = SocialInsuranceCalHelper.getColumnKey(insuredStandard);
        String insuredItemName = insuredStandard.getInsuredItemName();
        Long dataTypeId = insuredStandard.getDataTypeId();
        if (dataTypeId.equals(SitDataTypeEnum.NUMBER.getId()) || dataTypeId.equals(SitDataTypeEnum.AMOUNT.getId())) {
            return getDecimalListColumn(insuredItemName, columnKey);
        } else {
            return createListColumn(columnKey, insuredItemName);
        }
    }

    private DecimalListColumn getDecimalListColumn(String name, String columnKey) {
        DecimalListColumn decimalCol = new DecimalListColumn();
        decimalCol.setCaption(new LocaleString(name));
        decimalCol.setKey(columnKey);
        decimalCol.setListFieldKey(columnKey);
        decimalCol.setZeroShow(true);
        decimalCol.setSummary(1);
        return decimalCol;
    }

    private DecimalProp getDecimalProp(int scale, String name, String columnKey) {
        DecimalProp property = new DecimalProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        // Total precision is fixed at 23 while the scale comes from the item. Null is allowed, so
        // a row with no value stays empty rather than reading as zero.
        property.setPrecision(23);
        property.setScale(scale);
        property.setZeroShow(true);
        property.setEnableNull(true);
        return property;
    }

    private TextProp getTextProp(int dataLength, String name, String columnKey) {
        TextProp property = new TextProp();
        property.setName(columnKey);
        property.setDisplayName(new LocaleString(name));
        // The maximum length is taken from the item's data length.
        property.setMaxLenth(dataLength);
        return property;
    }

    /**
     * Rebuilds the column list in scheme order. fseq stays first when present; a platform column
     * is kept only if the scheme names it. Example: fseq plus scheme [namedb, i5] gives seq 0, 1,
     * 2. Duplicate list field keys make toMap throw IllegalStateException.
     */
    private List<IListColumn> loadDisplaySchColumn(List<IListColumn> columns, Map<String, Object> resultMap) {
        //自定义方案列
        List<IListColumn> newColumnList = new ArrayList<>(10);
        Map<String, IListColumn> columnMap = columns.stream().collect(Collectors.toMap(IListColumnConfig::getListFieldKey, obj -> obj));
        //保留基本列
        if (columnMap.get("fseq") != null) {
            newColumnList.add(columnMap.get("fseq"));
        }
        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>) resultMap.get("insuranceItemList");
        Map<String, InsuredStandard> insuranceItemMap = insuranceItemList.stream()
                .collect(Collectors.toMap(SocialInsuranceCalHelper::getColumnKey, obj -> obj, (key1, key2) -> key1));
        List<InsuredStandard> sumItemList = (List<InsuredStandard>) resultMap.get("sumItemList");
        Map<String, InsuredStandard> sumItemMap = sumItemList.stream()
                .collect(Collectors.toMap(SocialInsuranceCalHelper::getColumnKey, obj -> obj, (key1, key2) -> key1));
        List<Map<String, String>> schInfoDataList = (List<Map<String, String>>) resultMap.get("schInfoDataList");
        IListColumn column = null;
        String showName = null;
        for (Map<String, String> schInfoMap : schInfoDataList) {
            String columnKeyInSch = schInfoMap.get("field");
            // A scheme field that matches a platform column reuses it, and a non-empty showname
            // replaces its caption.
            column = columnMap.get(columnKeyInSch);
            showName = schInfoMap.get("showname");
            if (column != null) {
                if (SITStringUtils.isNotEmpty(showName)) {
                    column.setCaption(new LocaleString(showName));
                }
                newColumnList.add(column);
                continue;
            }
            // 在自定义的方案中找不到，需要添加到动态属性
            String itemClassType = schInfoMap.get("itemclasstype");
            // it.sitbs_insuranceitem:险种项目
            if ("sitbs_insuranceitem".equals(itemClassType)) {
                // Fields not among the platform columns are built from the item maps by item class
                // type. Unknown types, or keys missing from the maps, give null and the field is
                // skipped.
                column = createItemColumn(insuranceItemMap.get(columnKeyInSch));
            } else if ("sitbs_sumitem".equals(itemClassType)) {
                // it.sitbs_sumitem:合计项目
                column = createItemColumn(sumItemMap.get(columnKeyInSch));
            }
            if (column == null) {
                continue;
            }
            if (SITStringUtils.isNotEmpty(showName)) {
                column.setCaption(new LocaleString(showName));
            }
            newColumnList.add(column);
        }
        // Seq is renumbered from 0 in the final order so the display follows the scheme and not
        // the original platform order.
        int seq = 0;
        for (IListColumn tempCol : newColumnList) {
            tempCol.setSeq(seq);
            seq++;
        }
        return newColumnList;
    }

    /**
     * 查看字典数据
     *
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        String opName = ResManager.loadKDString("查询", "SocialInsuranceTaskList_9", "sit-hcsi-formplugin");
        // With the permission the record opens read-only. Without it, a no-permission message is
        // shown, built from the entity's display name followed by the operation name.
        if (checkPermission("47150e89000000ac", premItemEntity)) {
            showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SITPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * 打开查看页面
     *
     */
    private void showBaseDataPage(String formId, long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        // Opens the base data record as a modal dialog in view status, with its primary key, so it
        // cannot be edited from here.
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * @param permItemId 权限点标识
     */
    private boolean checkPermission(String permItemId, String entryName) {
        // The context user id is a string and is parsed to long; the app id passed to the check
        // comes from getCheckRightAppId.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SITPermissionServiceHelper.hasPerm(userId, getCheckRightAppId("2AXKDRPJUQ77"), entryName, permItemId);
    }

    /**
     * Maps each row on the page to its insured file BOID, asks for the repaid repay details of
     * those files in this task, and keeps the rows whose BOID appears in them. Example: rows
     * 11→500 and 12→600, with repaid files {600}, give {12}. An empty page yields an empty set and
     * no query.
     */
    private void initHasRefRePayDetCalPersonIds(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        String fileBoIdProp = "sinsurfilev.boid";
        Set<Long> calPersonIds = new HashSet<>(pageData.size());
        for (DynamicObject pageDatum : pageData) {
            calPersonIds.add(pageDatum.getLong("id"));
        }
        if (calPersonIds.isEmpty()) {
            hasRefRePayDetCalPersonIds = new HashSet<>(16);
            return;
        }

        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // 算薪结果明细ID -> 社保福利档案BOID
        DynamicObject[] calPersons = calPersonHelper.load(fileBoIdProp, new QFilter[]{new QFilter("id", "in", calPersonIds)});
        Map<Long, Long> calPersonFileBoIdMap = new HashMap<>(calPersons.length);
        Set<Long> fileBoIds = new HashSet<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            Long id = calPerson.getLong("id");
            Long fileBoId = calPerson.getLong(fileBoIdProp);
            calPersonFileBoIdMap.put(id, fileBoId);
            fileBoIds.add(fileBoId);
        }
        Long sInsurTaskId = getSInsurTaskId();
        Set<Long> sinSurTaskIds = new HashSet<>(16);
        sinSurTaskIds.add(sInsurTaskId);
        // 本任务下社保福利档案BOID对应的已退费的社保福利台账
        DynamicObject[] repaidDets = SinSurRePayDetServiceHelper.queryRepaidRepayDetails(fileBoIds, sinSurTaskIds);
        String fileBoIdField = "sinsurfile.boid";
        Set<Long> repaidFileBoIds = new HashSet<>(repaidDets.length);
        for (DynamicObject repaidDet : repaidDets) {
            repaidFileBoIds.add(repaidDet.getLong(fileBoIdField));
        }

        hasRefRePayDetCalPersonIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> entry : calPersonFileBoIdMap.entrySet()) {
            if (repaidFileBoIds.contains(entry.getValue())) {
                hasRefRePayDetCalPersonIds.add(entry.getKey());
            }
        }
    }

    private void openRefRepayDetList() {
        IListView listView = (IListView) this.getView();
        // The focused row's primary key is turned to text and parsed as a Long. If the row no
        // longer exists, or its file has no repaid details in this task, nothing opens.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObject calPerson = calPersonHelper.loadOne("sinsurfilev.boid", new QFilter[]{new QFilter("id", "=", pkId)});
        if (calPerson == null) {
            return;
        }

        Long fileBoId = calPerson.getLong("sinsurfilev.boid");
        Long taskId = getSInsurTaskId();
        DynamicObject[] repayDets = SinSurRePayDetServiceHelper.queryRepaidRepayDetails(Collections.singleton(fileBoId), Collections.singleton(taskId));
        if (repayDets.length == 0) {
            return;
        }

        Set<Long> repayDetIds = new HashSet<>(repayDets.length);
        for (DynamicObject repayDet : repayDets) {
            repayDetIds.add(repayDet.getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        // 台账列表
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_repaydetviewlist");
        showParameter.getOpenStyle().setPlaceholder(false);
        showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
        // 用来标识从这个入口打开的台账列表
        showParameter.setCustomParam(KEY_VIEW_REF_REPAY_DET, KEY_VIEW_REF_REPAY_DET);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("50%");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", repayDetIds));
        this.getView().showForm(showParameter);
    }
}
