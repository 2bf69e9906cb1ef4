// Stand-in for the maker's SIT filter-panel helper: an organisation F7 of a list's filter panel offers the organisations the user may see in that list.
package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class FilterContainerListHelper {
    /** The view permission item, which the organisation F7 checks unless the list names another (custom param customHRPermItemId). */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * For an organisation entity, limits the F7 to the permitted organisations of the entity and permission item that
     * the list names in its custom params, else of the list's own entity and its view permission.
     */
    public static void setQFilters(BillList list, List<QFilter> qFilters, String refEntityId, String orgFunc) {
        if (refEntityId == null || !refEntityId.endsWith("org")) {
            return;
        }
        FormShowParameter parameter = list.getView().getFormShowParameter();
        String entity = parameter.getCustomParam("customHREntityNumber");
        String permItem = parameter.getCustomParam("customHRPermItemId");
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(parameter.getCheckRightAppId(),
            entity == null ? list.getBillFormId() : entity, permItem == null ? PERM_ITEM_VIEW : permItem);
        if (!orgs.hasAllOrgPerm()) {
            qFilters.add(new QFilter("id", "in", orgs.getHasPermOrgs()));
        }
    }
}
