// Stand-in for the maker's SIT filter-panel helper: an organisation F7 of a list's filter panel offers the organisations the user may see in that list.
package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class FilterContainerListHelper {
    /** For an organisation entity, limits the F7 to the permitted organisations of the list's entity and permission item (its custom params). */
    public static void setQFilters(BillList list, List<QFilter> qFilters, String refEntityId, String orgFunc) {
        if (refEntityId == null || !refEntityId.endsWith("org")) {
            return;
        }
        FormShowParameter parameter = list.getView().getFormShowParameter();
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(parameter.getCheckRightAppId(),
            parameter.getCustomParam("customHREntityNumber"), parameter.getCustomParam("customHRPermItemId"));
        if (!orgs.hasAllOrgPerm()) {
            qFilters.add(new QFilter("id", "in", orgs.getHasPermOrgs()));
        }
    }
}
