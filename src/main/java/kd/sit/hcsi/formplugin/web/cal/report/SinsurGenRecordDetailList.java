/*
 * Supports the social insurance generation detail list. While the list filter is built, it
 * rewrites filters on the social insurance standard and file version references through a shared
 * helper. On row click it cancels the default handling and loads the selected rows' ids from
 * hcsi_sinsurgendetail in one query. It then sets each selected row's bill number to its file
 * version number.
 */
package kd.sit.hcsi.formplugin.web.cal.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.helper.qfilter.UpdateQFilterHelper;

public final class SinsurGenRecordDetailList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent evtArgs) {
        // Each call names the reference's id field, the field shown for it and the referenced
        // entity; the helper edits the event's filter list in place.
        UpdateQFilterHelper.updateQFilter(evtArgs.getQFilters(), "sinsurstd.id", "sinsurstd.name", "sitbs_sinsurstd");
        UpdateQFilterHelper.updateQFilter(evtArgs.getQFilters(), "sinsurfilev.id", "sinsurfilev.number", "hcsi_sinsurfile");
    }

    public void listRowClick(ListRowClickEvent evt) {
        // The default row-click handling is always cancelled, including when the selection is
        // empty.
        evt.setCancel(true);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // An empty selection returns before any query runs.
        if(listSelectedRowCollection.isEmpty()) {
            return;
        }
        List<Long> pkIds = new ArrayList(listSelectedRowCollection.size());
        Iterator rowIterator = listSelectedRowCollection.iterator();
        // The body runs once: the final return leaves the method after both passes.
        while(true) {
            while(rowIterator.hasNext()) {
                ListSelectedRow selectedRow = (ListSelectedRow)rowIterator.next();
                pkIds.add(ObjectConverter.convert(selectedRow.getPrimaryKeyValue(), Long.class, false));
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
            // One query with an "in" filter covers every selected id, so the cost does not grow
            // with one round trip per row.
            QFilter filter = new QFilter("id", "in", pkIds);
            DynamicObjectCollection reportDetailDyColl = helper.queryOriginalCollection("id,sinsurfilev.number", new QFilter[]{filter});
            // The merge function keeps the first number if an id repeats, so toMap does not throw
            // IllegalStateException on a duplicate key.
            Map<Long, String> detailMap = reportDetailDyColl.stream().collect(Collectors.toMap((obj) -> {
                return obj.getLong("id");
            }, (obj) -> {
                return obj.getString("sinsurfilev.number");
            }, (k1, k2) -> {
                return k1;
            }));
            rowIterator = listSelectedRowCollection.iterator();
            while(rowIterator.hasNext()) {
                ListSelectedRow selectedRow = (ListSelectedRow)rowIterator.next();
                Long pkId = ObjectConverter.convert(selectedRow.getPrimaryKeyValue(), Long.class, false);
                // A row with pk 1001 whose detail has file number F-01 gets bill number F-01; a
                // row whose id was not found gets null.
                selectedRow.setBillNo(detailMap.get(pkId));
            }
            return;
        }
    }
}
