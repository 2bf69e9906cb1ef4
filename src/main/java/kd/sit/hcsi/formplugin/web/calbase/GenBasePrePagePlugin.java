/*
 * Drives a preparation page that collects the scope for generating social insurance bases and
 * hands it to SIBaseHelper.baseCalPublish. The range type switches the page between selecting
 * welfare payer organizations and selecting social insurance files. setRangTypeVisible keeps
 * required flags and visibility in line with that choice, both before binding and on every change.
 * beforeF7Select narrows the org, payer and file lookups by the user's permissions for the
 * hcsi_sinsurfile operation and by the chosen org, which must be picked first. The donothing_cal
 * operation packs the form values into a parameter map, shows any returned message and, given a
 * record id, opens the progress page on the parent view and closes this one, while a page-cache
 * flag shared with beforeClosed and confirmCallBack lets that close skip the unsaved-changes
 * prompt.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.attach.SIBaseHelper;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.business.datachanged.BizChangedHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 生成社保基数准备页面
 */
public final class GenBasePrePagePlugin extends SITBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(GenBasePrePagePlugin.class);

    /**
     * Value of rangetype that selects generation by organization; isByCompany compares against it,
     * and any other value means generation by selected files.
     */
    public static final String RANGE_COMPANY = "bycompany"; // 按公积金管理组织生成社保基数
    public static final String KEY_WELFAREPAYERS = "welfarepayers"; // 社保缴纳组织
    public static final String KEY_ORG = "org"; // 公积金管理组织
    public static final String KEY_MATCHTYPE = "matchtype"; // 匹配社保档案类型
    public static final String KEY_SINSURFILES = "sinsurfiles"; // 社保档案
    public static final String DONOTHING_CAL = "donothing_cal"; // 执行计算操作
    /**
     * Serves both as the confirm dialog callback id and as the page cache key whose non-empty
     * value lets beforeClosed close the page without asking again.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "continue_close";
    public static final String KEY_RANGETYPE = "rangetype"; // 匹配范围类型
    public static final String KEY_SINSURTYPES = "sinsurtypes"; // 要生成基数的险种类型

    @Override
    public void registerListener(final EventObject e) {
        // Registers this plugin as the before-F7 handler for the org, payer, file and insurance
        // type fields, so beforeF7Select receives all four lookups and tells them apart by
        // property name.
        super.registerListener(e);

        /* 公积金管理组织F7字段加载监听 */
        final OrgEdit orgEdit = this.getView().getControl(GenBasePrePagePlugin.KEY_ORG);
        orgEdit.addBeforeF7SelectListener(this);

        /* 社保缴纳组织F7字段加载监听 */
        final MulBasedataEdit welfarePayerEdit = this.getView().getControl(GenBasePrePagePlugin.KEY_WELFAREPAYERS);
        welfarePayerEdit.addBeforeF7SelectListener(this);

        /* 档案F7字段加载监听 */
        final MulBasedataEdit fileMulBasedataEdit = this.getView().getControl(GenBasePrePagePlugin.KEY_SINSURFILES);
        fileMulBasedataEdit.addBeforeF7SelectListener(this);

        // 要生成基数的险种类型
        final MulBasedataEdit sinsurtypeEdit = this.getView().getControl(GenBasePrePagePlugin.KEY_SINSURTYPES);
        sinsurtypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        // Applies the range type layout before data is shown, so the initial value already decides
        // whether payers or files are required and visible.
        this.setRangTypeVisible();
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // 字段标识
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Filters added to this list are applied to the lookup that is about to open.
        final List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // Read once for both the payer and file cases, which limit their lookups to this org and
        // cancel the lookup when it is empty.
        final DynamicObject org = (DynamicObject)this.getModel().getValue(GenBasePrePagePlugin.KEY_ORG);
        switch (fieldKey) {
            case GenBasePrePagePlugin.KEY_ORG:
                // Super users see every org; others get an id filter only when the permission
                // result lacks all-org access, e.g. a user permitted for orgs 101 and 102 sees
                // just those two.
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    final String checkRightAppId = this.getCheckRightAppId("2AXKDRPJUQ77");
                    final String permissionId =
                        SITPermissionServiceHelper.getPermissionOfDataEntityOperate("hcsi_sinsurfile",
                            "donothing_genbasebyrule");
                    final HasPermOrgResult hasPermOrgResult = SITPermissionServiceHelper.getPermOrgs(checkRightAppId,
                        "hcsi_sinsurfile", permissionId);
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        // 没有全公司权限获取有权限的公司
                        customQFilters.add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
                    }
                }
                break;
            case GenBasePrePagePlugin.KEY_WELFAREPAYERS:
                // 需要有社保计算规则
                customQFilters.add(new QFilter("basecalrule.id", ">", 0L));
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    final String checkRightAppId = this.getCheckRightAppId("2AXKDRPJUQ77");
                    final String permissionId =
                        SITPermissionServiceHelper.getPermissionOfDataEntityOperate("hcsi_sinsurfile",
                            "donothing_genbasebyrule");
                    final QFilter dataRuleForBdProp =
                        SITPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                            checkRightAppId, "hcsi_sinsurfile", "welfarepayer", permissionId);
                    // A null data rule adds nothing, leaving the payer lookup limited by the rule
                    // and org filters only.
                    if (dataRuleForBdProp != null) {
                        customQFilters.add(dataRuleForBdProp);
                    }
                }
                if (org != null) {
                    customQFilters.add(new QFilter("org", "=", org.getPkValue()));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。",
                        "SinsurFileEdit_3", "sit-hcsi-formplugin", new Object[0]));
                    // Cancelling keeps the lookup closed until an org is chosen; the tip tells the
                    // user why.
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case GenBasePrePagePlugin.KEY_SINSURFILES:
                // Only current-version files with status A or C are offered.
                final QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                qFilter.and("status", "in", Arrays.asList("A", "C"));
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("f7type", "1");
                customQFilters.add(qFilter);
                // Permission conditions from addFileAuthorFilter are attached to the same qFilter
                // object that was already put into customQFilters.
                this.addFileAuthorFilter(qFilter);
                if (org != null) {
                    customQFilters.add(new QFilter("org", "=", org.getPkValue()));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择社保公积金管理组织。",
                        "SinsurFileEdit_3", "sit-hcsi-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            // The insurance type lookup is registered too but has no case here, so this method
            // adds no filter to it.
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (key) {
            case GenBasePrePagePlugin.KEY_RANGETYPE: // 范围类型发生变化
                this.setRangTypeVisible();
                break;
            case GenBasePrePagePlugin.KEY_ORG: // 公积金管理组织发生变化后，社保缴纳组织、社保档案要被清空
                // Payers and files were chosen under the previous org, so both are cleared to keep
                // the selections in line with the org filter their lookups apply.
                this.getModel().setValue(GenBasePrePagePlugin.KEY_WELFAREPAYERS, null);
                this.getModel().setValue(GenBasePrePagePlugin.KEY_SINSURFILES, null);
                break;
            case GenBasePrePagePlugin.KEY_SINSURTYPES:
            case GenBasePrePagePlugin.KEY_WELFAREPAYERS:
            case GenBasePrePagePlugin.KEY_SINSURFILES:
                BizChangedHelper.operateBizChangedSet(dataEntity, Collections.singletonList(key),
                    BizChangedHelper.OperateEnum.ADD);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the continue_close dialog sets the flag; any other answer leaves the page
        // open with its data.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            final String callBackId = messageBoxClosedEvent.getCallBackId();
            if (CALLBACKID_CONTINUE_CLOSE.equals(callBackId)) {
                // The flag must be written before close, so the beforeClosed call that close
                // triggers sees it and does not cancel and show the confirm dialog again.
                this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Example: the user edits and closes, the flag is empty and data changed, so the close is
        // cancelled and a confirm is shown; after Yes the flag is "1" and the second close passes.
        // An unchanged page closes with no prompt.
        if (SITStringUtils.isEmpty(this.getPageCache().get(CALLBACKID_CONTINUE_CLOSE))
            && this.getModel().getDataChanged()) {
            e.setCancel(true);
            BizChangedHelper.showConfirm(this, this.getModel().getChangeDesc(), CALLBACKID_CONTINUE_CLOSE, null);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case GenBasePrePagePlugin.DONOTHING_CAL:
                // 权限校验
                if (SITPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView(), false)) {
                    return;
                }
                log.info("HCSI_BASECALRECORD GenBasePrePagePlugin.afterDoOperation: begin to cal base.");
                // 开始日期
                final Date startDate = this.getModel().getDataEntity().getDate("startdate");
                // 公积金管理组织
                final DynamicObject org = this.getModel().getDataEntity().getDynamicObject(GenBasePrePagePlugin.KEY_ORG);

                final String rangetype = this.getModel().getDataEntity().getString(GenBasePrePagePlugin.KEY_RANGETYPE);
                final String matchtype = this.getModel().getDataEntity().getString(GenBasePrePagePlugin.KEY_MATCHTYPE);
                final DynamicObjectCollection sinsurtypes =
                    this.getModel().getDataEntity().getDynamicObjectCollection(GenBasePrePagePlugin.KEY_SINSURTYPES);
                // Multi-select entries carry the referenced id in fbasedataid_id, so two chosen
                // insurance types give a list of two ids.
                final List<Long> sinsurtypeIds = new ArrayList<>(10);
                for (final DynamicObject sinsurtype : sinsurtypes) {
                    // 社保险种
                    sinsurtypeIds.add(sinsurtype.getLong("fbasedataid_id"));
                }
                final String checkRightAppId = this.getCheckRightAppId("2AXKDRPJUQ77");
                // 生成社保基数准备页面，社保缴纳组织、社保档案二选一
                // 社保缴纳组织
                final Set<Long> welfarePayerIds = this.getWelfarePayerIds();
                // 按社保档案生成传社保档案
                final DynamicObjectCollection sinSurFiles =
                    this.getModel().getDataEntity().getDynamicObjectCollection(GenBasePrePagePlugin.KEY_SINSURFILES);
                // 把生成基数需要的参数放在map里面
                final Map<String, Object> varMap = new HashMap<>(16);
                varMap.put("checkRightAppId", checkRightAppId);// 权限应用id
                varMap.put("startDate", startDate);// 开始日期
                varMap.put("org", org);// 公积金管理组织
                varMap.put("rangeType", rangetype);// 范围类型
                varMap.put("matchType", matchtype);// 匹配规则
                varMap.put("sinsurtypeIds", sinsurtypeIds);// 险种id
                varMap.put("welfarePayerIds", welfarePayerIds);// 社保缴纳组织
                varMap.put("sinSurFiles", sinSurFiles);// 社保档案
                // 调用公共方法生成基数
                final Map<String, Object> baseCalRecordRetMap = SIBaseHelper.baseCalPublish(varMap);
                // 有错误信息，提示后返回
                if (StringUtils.isNotEmpty((String)baseCalRecordRetMap.get("errMsg"))) {
                    this.getView().showErrorNotification(baseCalRecordRetMap.get("errMsg").toString());
                    return;
                }
                // 有警告信息，直接提示
                if (StringUtils.isNotEmpty((String)baseCalRecordRetMap.get("tipMsg"))) {
                    this.getView().showTipNotification(baseCalRecordRetMap.get("tipMsg").toString());
                }
                final Long baseCalRecordId = (Long)baseCalRecordRetMap.get("recordId");
                // 社保基数计算记录，没有则直接返回
                if (baseCalRecordRetMap.get("recordId") == null) {
                    return;
                }

                // 打开生成社保基数页面
                final FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hcsi_basecalprogress");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("recordId", baseCalRecordId);
                CalStepHelper.setPageDrawer(this.getView().getParentView(), showParameter);
                // Set before close, so beforeClosed does not ask about unsaved changes after a
                // successful start.
                this.getPageCache().put(CALLBACKID_CONTINUE_CLOSE, "1");
                // The progress page is opened from the parent view because this page is closed
                // right after.
                this.getView().getParentView().showForm(showParameter);
                // Sends the parent view's queued action, including the showForm above, before this
                // view closes.
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 获取人员档案关联的社保缴纳组织id
     * 
     * @return 社保缴纳组织id
     */
    private Set<Long> getWelfarePayerIds() {
        // A set removes duplicates: three files where two share one payer yield two ids.
        final Set<Long> welfarePayerIds = new HashSet<>(10);
        // By organization the ids come straight from the chosen payers; by file they are taken
        // from each selected file.
        if (this.isByCompany()) {
            // 按公司生成基数
            final DynamicObjectCollection welfarePayers =
                this.getModel().getDataEntity().getDynamicObjectCollection(GenBasePrePagePlugin.KEY_WELFAREPAYERS);
            for (final DynamicObject welfarePayer : welfarePayers) {
                // 缴纳组织
                welfarePayerIds.add(welfarePayer.getLong("fbasedataid_id"));
            }
        } else {
            final DynamicObjectCollection sinSurFiles =
                this.getModel().getDataEntity().getDynamicObjectCollection(GenBasePrePagePlugin.KEY_SINSURFILES);
            for (final DynamicObject sinSurFile : sinSurFiles) {
                // 按档案生成基数
                if (this.isWelfarePayerTheory()) {
                    // 理论
                    final long welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayertheory.id");
                    welfarePayerIds.add(welfarePayerId);
                } else {
                    // 实际
                    final long welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayer.id");
                    welfarePayerIds.add(welfarePayerId);
                }
            }
        }
        return welfarePayerIds;
    }

    /**
     * 按照社保缴纳组织将档案进行分组，key=社保缴纳组织id，value=档案id列表
     * 
     * @param welfarePayerIds 所有的缴纳组织id
     * @return 储存分组信息的Map
     */
    private Map<Long, List<Long>> groupByWelfarePayerFile(final Set<Long> welfarePayerIds) {
        final Map<Long, List<Long>> welfarePayerFileMap = new HashMap<>(16);
        if (this.isByCompany()) {
            // 按公司生成
            final QFilter qFilter = new QFilter("welfarepayer.id", "in", welfarePayerIds);
            BaseDataHisHelper.addHisCurrFilter(qFilter);
            this.addFileAuthorFilter(qFilter);
            qFilter.and("status", "in", Arrays.asList("C", "A"));
            final HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
            final DynamicObjectCollection sinSurFiles = helper.queryOriginalCollection("id,welfarepayer.id", qFilter.toArray());
            for (final DynamicObject file : sinSurFiles) {
                // 人员档案社保缴纳组织id
                final long welfarePayerId = file.getLong("welfarepayer.id");
                if (welfarePayerId != 0) {
                    // 按缴纳组织分类，存为map
                    final List<Long> fileGroup = welfarePayerFileMap.computeIfAbsent(welfarePayerId, o -> new ArrayList<>(10));
                    fileGroup.add(file.getLong("id"));
                }
            }
        } else {
            // 按档案生成基数
            final DynamicObjectCollection sinSurFiles =
                this.getModel().getDataEntity().getDynamicObjectCollection(GenBasePrePagePlugin.KEY_SINSURFILES);
            for (final DynamicObject sinSurFile : sinSurFiles) {
                // 人员档案社保缴纳组织id
                final long welfarePayerId;
                if (this.isWelfarePayerTheory()) {
                    // 理论
                    welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayertheory.id");
                } else {
                    // 实际
                    welfarePayerId = sinSurFile.getLong("fbasedataid.welfarepayer.id");
                }
                // 档案社保缴纳组织在缴纳组织列表中，则按缴纳组织分类，存为map
                if (welfarePayerId != 0 && welfarePayerIds.contains(welfarePayerId)) {
                    // 根据档案id社保缴纳组织id将档案分组
                    final List<Long> fileGroup = welfarePayerFileMap.computeIfAbsent(welfarePayerId, o -> new ArrayList<>(10));
                    fileGroup.add(sinSurFile.getLong("fbasedataid_id"));
                }
            }
        }
        return welfarePayerFileMap;
    }

    /**
     * Called from beforeBindData and whenever rangetype changes, so the layout always follows the
     * current range type.
     */
    private void setRangTypeVisible() {
        final boolean isByCompany = this.isByCompany();
        final MulBasedataEdit welfarePayeContorl =
            this.getControl(GenBasePrePagePlugin.KEY_WELFAREPAYERS);
        // Exactly one input path is required and visible: by organization needs payers, by file
        // needs files plus a match type.
        welfarePayeContorl.setMustInput(isByCompany);
        this.getView().setVisible(isByCompany, new String[] {GenBasePrePagePlugin.KEY_WELFAREPAYERS});

        final MulBasedataEdit sinSurFileControl = this.getControl(GenBasePrePagePlugin.KEY_SINSURFILES);
        sinSurFileControl.setMustInput(!isByCompany);
        final ComboEdit matchTypeControl = this.getControl(GenBasePrePagePlugin.KEY_MATCHTYPE);
        matchTypeControl.setMustInput(!isByCompany);
        this.getView().setVisible(!isByCompany, new String[] {GenBasePrePagePlugin.KEY_MATCHTYPE});
        this.getView().setVisible(!isByCompany, new String[] {GenBasePrePagePlugin.KEY_SINSURFILES});
    }

    /**
     * 是否是按照公积金管理组织生成
     *
     * @return true-按照公积金管理组织生成，否则，按档案生成
     */
    private boolean isByCompany() {
        final String rangeType = this.getModel().getDataEntity().getString(GenBasePrePagePlugin.KEY_RANGETYPE);
        // Any other range type value is treated as generation by file.
        return SITStringUtils.equals(RANGE_COMPANY, rangeType);
    }

    /**
     * 是否是按照社保缴纳组织理论匹配
     *
     * @return true-按照社保缴纳组织理论匹配，否则，按社保缴纳组织实际匹配
     */
    private boolean isWelfarePayerTheory() {
        final String matchType = this.getModel().getDataEntity().getString(GenBasePrePagePlugin.KEY_MATCHTYPE);
        // Only matchtype "1" selects theoretical payer matching; every other value falls back to
        // actual payer matching.
        return SITStringUtils.equals(matchType, "1");
    }

    /**
     * Adds file permission conditions to the given filter in place, so the caller's filter object
     * itself carries the restriction.
     */
    private void addFileAuthorFilter(final QFilter filter) {
        // 增加权限过滤条件
        final String checkRightAppId = this.getCheckRightAppId("2AXKDRPJUQ77");
        final List<QFilter> authorFilters =
            SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(checkRightAppId, "hcsi_sinsurfile",
                "donothing_genbasebyrule");
        // 无数据规则时加恒假条件，查不到任何档案
        if (authorFilters == null) {
            filter.and(new QFilter("1", "=", 2));
        } else {
            // Each data rule is AND-ed in, so a file must satisfy every returned rule.
            authorFilters.forEach(filter::and);
        }
        final String permissionId =
            SITPermissionServiceHelper.getPermissionOfDataEntityOperate("hcsi_sinsurfile",
                "donothing_genbasebyrule");
        final HasPermOrgResult permOrgs =
            SITPermissionServiceHelper.getPermOrgs(checkRightAppId, "hcsi_sinsurfile", permissionId);
        // A null result or all-org access adds no org condition; otherwise files are limited to
        // the permitted orgs, e.g. permission for org 7 only hides files of every other org.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // 没有全公司权限获取有权限的公司
            final List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            filter.and(new QFilter("org", "in", hasPermOrgs));
        }
    }
}
