package kd.sit.hcsi.business.cal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * 社保计算的公共方法：计算任务与计算明细的查询、权限过滤和各计算页面的打开参数。
 */
public final class SocialInsuranceCalHelper {
    public static final HRBaseServiceHelper SINSURTASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    public static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    private SocialInsuranceCalHelper() {
    }

    /** Whether the option marks the run after a batch operation has completed (the batch executor sets batchOpCompleted). */
    public static boolean isBatchOpCompleted(OperateOption option) {
        return "true".equals(option.getVariableValue("batchOpCompleted"));
    }

    /** The calculation progress page of the calculation cached under the uuid; the task list refreshes when it closes. */
    public static FormShowParameter getLoadingCalProgressForm(String cacheUUID, boolean isAdd) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_loadingcalculation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("recordId", cacheUUID);
        parameter.setCustomParam("isAdd", isAdd);
        parameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
            "cal_progress_callback_id"));
        return parameter;
    }

    /** The launch-calculation dialog; it closes back to the task list under launchcal_callback_id. */
    public static FormShowParameter getLaunchCalForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hcsi_launchcalculate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
            "launchcal_callback_id"));
        return parameter;
    }

    public static List<Long> getIdsBySelectedRows(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
        }
        return ids;
    }

    /**
     * The calculation detail list of a task, with the task's number, welfare payer and period (ids and names) for
     * its header; null when the task no longer exists.
     */
    public static ListShowParameter getCalTableListForm(Long taskId, Long displaySchId, ShowType showType) {
        List<DynamicObject> tasks = SINSURTASK_HELPER.queryOriginalCollection(
            "id,number,welfarepayer.id,welfarepayer.name,sinsurperiod.id,sinsurperiod.name",
            new QFilter[]{new QFilter("id", "=", taskId)});
        if (tasks.isEmpty()) {
            return null;
        }
        DynamicObject task = tasks.get(0);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParam("tasknumber", task.getString("number"));
        parameter.setCustomParam("welfareid", task.getString("welfarepayer.id"));
        parameter.setCustomParam("welfarename", task.getString("welfarepayer.name"));
        parameter.setCustomParam("periodid", task.getString("sinsurperiod.id"));
        parameter.setCustomParam("periodname", task.getString("sinsurperiod.name"));
        parameter.setFormId("hcsi_calpersonlist");
        parameter.setBillFormId("hcsi_calperson");
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("taskId", taskId);
        if (displaySchId != null) {
            parameter.setCustomParam("displaySchId", displaySchId);
        }
        return parameter;
    }

    /** Opens the calculation report: the generation records of all tasks. */
    public static void viewAllCalReport(IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_sinsurgenrecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Opens the calculation report of the view's task (custom param taskId): its generation records. */
    public static void viewCalReport(IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_sinsurgenrecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("sinsurtask", "=", view.getFormShowParameter().getCustomParam("taskId")));
        view.showForm(parameter);
    }

    /** The generation details of one generation record, opened from its fail count. */
    public static ListShowParameter getSinsurGenDetailForm(Long reportId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_sinsurgendetail");
        parameter.getListFilterParameter().setFilter(new QFilter("sinsurgenrecord", "=", reportId));
        return parameter;
    }

    public static QFilter getCalTaskAuthorizedDataRuleQFilter(String opKey) {
        return dataRuleFilter("hcsi_sinsurtask", opKey);
    }

    public static QFilter getCalPersonAuthorizedDataRuleQFilter(String opKey) {
        return dataRuleFilter("hcsi_calperson", opKey);
    }

    /** A fresh filter of the user's data rules on the entity for the operation; matches nothing without any. */
    private static QFilter dataRuleFilter(String entity, String opKey) {
        List<QFilter> rules = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", entity, opKey);
        if (rules == null) {
            return new QFilter("1", "!=", 1);
        }
        QFilter filter = new QFilter("1", "=", 1);
        rules.forEach(filter::and);
        return filter;
    }

    /** The time between two moments as hours, minutes and seconds; a running job (no end) counts to now. */
    public static String getTimeStr(Date start, Date end) {
        if (start == null) {
            return "";
        }
        long seconds = Math.max(0L, ((end == null ? new Date() : end).getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("小时");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds % 60L).append("秒").toString();
    }

    /** 中国：福利类型所属国家 */
    public static final long CHINA_COUNTRY_ID = 1000001L;

    /** The ids of all welfare types of China (sitbs_welfaretype, country). */
    public static List<Long> getAllChineseWelfareTypeIdList() {
        return chineseWelfareTypeIds(new QFilter("country", "=", CHINA_COUNTRY_ID));
    }

    /** Those of the given welfare type ids that are welfare types of China; empty for none. */
    public static Collection<Long> getChineseWelfareTypeIdList(Collection<Long> welfareTypeIds) {
        if (welfareTypeIds == null || welfareTypeIds.isEmpty()) {
            return new ArrayList<>();
        }
        return chineseWelfareTypeIds(new QFilter("country", "=", CHINA_COUNTRY_ID).and("id", "in", welfareTypeIds));
    }

    private static List<Long> chineseWelfareTypeIds(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("sitbs_welfaretype").queryOriginalCollection("id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Limits a payer lookup to the welfare payers the user may use for the operation of the entity. */
    public static void setWelfarePayerF7Filter(ListShowParameter param, String appId, String entityNumber, String opKey) {
        param.getListFilterParameter().setFilter(AuthorizedQFilterHelper.welfarePayerDataAuthFilter(appId, entityNumber, opKey));
    }

    /** The column key of an item on the detail list: "s" and the id for a sum item, "i" and the id for an insurance item. */
    public static String getColumnKey(InsuredStandard item) {
        return (InsuredStandard.TYPE_SUM_ITEM.equals(item.getType()) ? "s" : "i") + item.getInsuredItemId();
    }

    /**
     * The insurance items calculated in the task (those of its calculation persons' entry rows) and, with combined
     * items, the sum items (sitbs_sumitem) made of any of them; each in id order.
     */
    public static List<InsuredStandard> getInsuranceItemAndCombinedItemInfoGroupByTask(Long taskId, boolean withCombinedItems) {
        Set<Long> itemIds = new LinkedHashSet<>();
        for (DynamicObject row : CAL_PERSON_HELPER.queryOriginalCollection("entryentity.insuranceitem.id",
                new QFilter[]{new QFilter("sinsurtask", "=", taskId)})) {
            if (row.getLong("entryentity.insuranceitem.id") != 0L) {
                itemIds.add(row.getLong("entryentity.insuranceitem.id"));
            }
        }
        List<InsuredStandard> items = getInsuredStandards("sitbs_insuranceitem", new QFilter("id", "in", itemIds));
        if (withCombinedItems) {
            items.addAll(getInsuredStandards("sitbs_sumitem", new QFilter("entryentity.insuranceitem.id", "in", itemIds)));
        }
        return items;
    }

    /**
     * The items of sitbs_insuranceitem or sitbs_sumitem (sum items) that match, as display information: name, data
     * type (datatype; an amount when not set), datalength and scale.
     */
    public static List<InsuredStandard> getInsuredStandards(String itemEntity, QFilter filter) {
        List<InsuredStandard> items = new ArrayList<>();
        String type = "sitbs_sumitem".equals(itemEntity) ? InsuredStandard.TYPE_SUM_ITEM : InsuredStandard.TYPE_INSURANCE_ITEM;
        for (DynamicObject row : new HRBaseServiceHelper(itemEntity).loadDynamicObjectArray(new QFilter[]{filter})) {
            Long dataType = row.get("datatype") == null ? SitDataTypeEnum.AMOUNT.getId() : Long.valueOf(row.getLong("datatype"));
            items.add(new InsuredStandard(row.getLong("id"), row.getString("name"), dataType, row.getInt("datalength"),
                row.getInt("scale"), type));
        }
        items.sort((a, b) -> a.getInsuredItemId().compareTo(b.getInsuredItemId()));
        return items;
    }
}
