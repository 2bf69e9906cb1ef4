/*
 * Handles the social insurance generation record list. Outside lookup mode, a click on the fail
 * count opens the detail list for that record as a drawer page. Each packaged row also gets its
 * genduration value computed from its start and end times.
 */
package kd.sit.hcsi.formplugin.web.cal.report;

import java.util.Date;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.calstep.CalStepHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;

public final class SinsurGenRecordList extends AbstractListPlugin implements SITBaseConstants, SITEntityConstants {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup (F7) mode the click keeps its default behaviour.
        if (!listShowParameter.isLookUp()) {//Marks whether page F7/lookup
            String fieldName = args.getHyperLinkClickEvent().getFieldName();
            if ("failcount".equals(fieldName)) {
                args.setCancel(true);
                IListView listView = (IListView) this.getView();
                // The focus row pk goes through its string form to Long, so a non-numeric pk
                // throws NumberFormatException.
                Long reportId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
                ListShowParameter detailForm = SocialInsuranceCalHelper.getSinsurGenDetailForm(reportId);
                // The page id joins this page's id, "bill" and the record id, so each record's
                // detail page gets an id distinct from other records' pages.
                detailForm.setPageId(this.getView().getPageId() + "bill"+reportId);
                CalStepHelper.setPageDrawer(getView(), detailForm);
                this.getView().showForm(detailForm);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Date startDate = evt.getRowData().getDate("starttime");
        Date endDate = evt.getRowData().getDate("endtime");
        String timeStr = SocialInsuranceCalHelper.getTimeStr(startDate, endDate);
        // Runs on every packageData event without a column check and writes the duration into the
        // row's genduration field.
        evt.getRowData().set("genduration", timeStr);
    }
}
