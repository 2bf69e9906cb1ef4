/*
 * Narrows a list of records tied to social insurance files and the pickers in its filter bar.
 * setFilter limits the list query to the file id passed in by the opening page and to the
 * organizations the user is permitted to see, and drops rows whose file status is E.
 * filterContainerBeforeF7Select adds a permission filter to a filter-bar lookup, chosen by which
 * entity the lookup references. beforeCreateListDataProvider installs a provider that passes only
 * primary keys when all rows are selected.
 */
package kd.sit.hcsi.formplugin.web.file.attach;

import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.hcsi.common.constants.SinsurFileConstants;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

public final class SIBaseList extends SITDataBaseList implements SinsurFileConstants {

    private final Log log = LogFactory.getLog(SIBaseList.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // With no filter list there is nothing to add to, so none of the filters below are
        // applied, including the status exclusion.
        if (qFilters == null) return;

        //根据上级页面传递的数据过滤
        Long sinSurFileId = this.getView().getFormShowParameter().getCustomParam("sinsur_file_id");
        // Zero counts as absent, so a page opened without a real file id lists rows for every
        // file.
        if (sinSurFileId != null && sinSurFileId != 0L) {
            qFilters.add(new QFilter("sinsurfile", "=", sinSurFileId));
        }

        //根据权限组织过滤
        HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sibase", "47150e89000000ac");
        // No org filter is added when the user has all-org permission or the result is null. An
        // empty permitted list leaves no rows.
        if (null !=  permOrgs && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            if (hasPermOrgs != null) {
                qFilters.add(new QFilter("sinsurfile.org", "in", hasPermOrgs));
            }
        }

        //排除档案状态为E的数据
        qFilters.add(new QFilter("sinsurfile.status", "!=", "E"));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The parent filters are applied first; each case below only appends to the same filter
        // list.
        super.filterContainerBeforeF7Select(args);
        //根据引用的基础资料，加配置权限的过滤。
        String refEntityId = args.getRefEntityId();
        if (refEntityId == null) return;
        // The file and organization lookups both check permission against hcsi_sinsurfile, not
        // against hcsi_sibase as setFilter does.
        switch (refEntityId) {
            // 员工社保档案
            case "hcsi_sinsurfile":
                HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(
                        this.getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sinsurfile");
                if (!permOrgs.hasAllOrgPerm()) {
                    args.getQfilters().add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
                }
                break;
            // 组织
            case "bos_org":
                HasPermOrgResult orgLookupPermOrgs = SITPermissionServiceHelper.getPermOrgs(
                        this.getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sinsurfile");
                if (!orgLookupPermOrgs.hasAllOrgPerm()) {
                    // For the organization picker, the permitted org ids are matched against the
                    // organization's own id rather than an org field.
                    args.getQfilters().add(new QFilter("id", "in", orgLookupPermOrgs.getHasPermOrgs()));
                }
                break;
            // 福利发薪统筹组织
            case "sitbs_welfarepayer":
                Set<Long> welfarePayerSetByPermItem = SITPermissionServiceHelper.getWelfarePayerSetByPermItem(this.getCheckRightAppId("2AXKDRPJUQ77"), "hcsi_sinsurfile");
                // An empty or null set of payers adds no filter, so the picker then shows every
                // payer.
                if (welfarePayerSetByPermItem != null && welfarePayerSetByPermItem.size() > 0) {
                    args.getQfilters().add(new QFilter("id", "in", welfarePayerSetByPermItem));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 全选行时只将主键传入DataProvider
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("SIBaseList.beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();

        super.beforeCreateListDataProvider(args);//调用父类方法先执行

        // The anonymous provider overrides only isOnlyPK4SelectedAllRows, and its result of true
        // means a select-all passes just primary keys.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
        // Elapsed milliseconds cover the parent call and the provider swap.
        long costTime = System.currentTimeMillis() - startTime;
        log.info("SIBaseList.beforeCreateListDataProvider end,cost time {}", costTime);
    }
}
