/*
 * Lists display schemes and restricts welfare payer choices in the list filters to organizations
 * the user holds permission for. The same check runs in two places: F7 selection in the filter
 * container and the column filter. Both use fixed app and permission identifiers when calling
 * getPermOrgs.
 */
package kd.sit.hcsi.formplugin.web.cal.detail;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

public final class DisplaySchemeList extends SITDataBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Only the welfare payer id and name filter fields are restricted; any other field keeps
        // the base filters.
        switch (fieldName) {
            case "welfarepayer.fbasedataid.id":
            case "welfarepayer.fbasedataid.name":
                HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(getCheckRightAppId("2AXKDRPJUQ77"),
                        "sitbs_welfarepayer", "47150e89000000ac");
                // No org filter is added when the result is null or grants all organizations, so
                // the payer choices are then unrestricted.
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
            default:
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Mirrors the F7 case, so the column filter offers the same permitted payers.
        switch (fieldName) {
            case "welfarepayer.fbasedataid.id":
            case "welfarepayer.fbasedataid.name":
                HasPermOrgResult permOrgs = SITPermissionServiceHelper.getPermOrgs(getCheckRightAppId("2AXKDRPJUQ77"),
                        "sitbs_welfarepayer", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
            default:
        }
    }

}
