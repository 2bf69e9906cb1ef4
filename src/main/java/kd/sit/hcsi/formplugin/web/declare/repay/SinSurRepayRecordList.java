/*
 * Handles hyperlink clicks in the repay calculation record list. Clicking the failcount or
 * noneedrepaycount cell of a report opens that report's detail list, with fail type "0" for the
 * failed records and "1" for those that need no repay. The detail list is built by
 * SinSurRePayDetServiceHelper. Clicks in lookup mode and on other columns keep their default
 * behaviour.
 */
package kd.sit.hcsi.formplugin.web.declare.repay;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.declare.repay.SinSurRePayDetServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

/**
 * @Description 补退费计算记录报告列表
 */
public final class SinSurRepayRecordList extends AbstractListPlugin implements SITBaseConstants,
        SITEntityConstants {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 查找模式下打开时不处理
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // In lookup mode it returns without cancelling, so the default hyperlink action still
        // runs.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The event is cancelled only for the two count columns; other hyperlink columns fall
        // through untouched.
        if ("failcount".equals(fieldName)) { // 不可补退数明细
            args.setCancel(true);
            openGenDetailList("0");
        } else if ("noneedrepaycount".equals(fieldName)) {// 无需补退费明细
            args.setCancel(true);
            openGenDetailList("1");
        }
    }

    /**
     * @param failType 明细类型
     *                 failType 0 不可补退费，1 无需补退费
     * @Description 打开补退费明细列表
     */
    private void openGenDetailList(String failType) {
        IListView listView = (IListView) getView();
        // The focus row's primary key goes through String.valueOf and then Long.valueOf, so the
        // report id must be numeric.
        Long reportId = Long.valueOf(String.valueOf(listView.getFocusRowPkId())); // 报告id
        ListShowParameter showParameter = SinSurRePayDetServiceHelper.getSinsurGenDetailForm(reportId, failType);
        // The page id combines the current page id, the report id and the fail type. For example,
        // report 1001 with type "0" gives "<pageId>bill1001_0", so each report and type pair has
        // its own page id.
        showParameter.setPageId(getView().getPageId() + "bill" + reportId + "_" + failType);
        getView().showForm(showParameter);
    }
}
