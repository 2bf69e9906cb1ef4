/*
 * List plugin for base calculation records that replaces the default open on the number hyperlink
 * with a new main tab listing that record's detail rows. Lookup lists keep the default behaviour.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.common.constants.BaseCalDetConstants;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 基数计算记录列表页
 */
public final class BaseCalRecList extends AbstractListPlugin implements BaseCalDetConstants {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String filedName = args.getFieldName();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (!listShowParameter.isLookUp()) {
            if (SITStringUtils.equals(filedName, "number")) {
                // Cancelling stops the standard bill open, so only the detail list is shown.
                args.setCancel(true);
                BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
                // The focused row's primary key identifies the record. It filters the details by
                // basecalrec.id and is also passed on as recordId.
                Long pkId = (Long) list.getFocusRowPkId();
                ListShowParameter listDetShowParameter = new ListShowParameter();
                listDetShowParameter.setBillFormId("hcsi_basecaldet");
                listDetShowParameter.setFormId("bos_list");
                //设置明细页打开方式 新增tab
                listDetShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                List<QFilter> qFilters = listDetShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("basecalrec.id", "=", pkId));
                listDetShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));

                listDetShowParameter.setCustomParam("recordId", pkId);
                // The page id is this page's id followed directly by the key, so each record gets
                // its own detail page id.
                listDetShowParameter.setPageId(this.getView().getPageId() + pkId);
                CalStepHelper.setPageDrawer(this.getView(), listDetShowParameter);
                this.getView().showForm(listDetShowParameter);
            }
        }
    }
}
