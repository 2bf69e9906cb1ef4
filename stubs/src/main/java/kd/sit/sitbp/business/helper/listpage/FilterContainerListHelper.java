// Stand-in for the maker's SIT library filter-panel helper: an F7 of the filter panel keeps the rows of the organisations permitted on the list's entity.
package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public class FilterContainerListHelper {
    public static void setQFilters(BillList billList, List<QFilter> filters, String refEntityId, String permItemType) {
        String entity = ((IListView) billList.getView()).getBillFormId();
        String appId = billList.getView().getFormShowParameter().getCheckRightAppId();
        SITPermissionServiceHelper.getPermOrgsOpt(appId, entity, null)
            .ifPresent(orgs -> filters.add(new QFilter("org", "in", orgs)));
    }
}
