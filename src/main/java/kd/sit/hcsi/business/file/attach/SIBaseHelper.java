package kd.sit.hcsi.business.file.attach;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Social-insurance bases (hcsi_sibase) of the insurance files.
 */
public final class SIBaseHelper {
    private SIBaseHelper() {
    }

    /** A new parameter that shows the list of social-insurance bases in a new tab. */
    public static ListShowParameter getSIBaseListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hcsi_sibase");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** The ids, among the given files, of those that have at least one social-insurance base. */
    public static Set<Long> querySIBasesBySinSurFileIds(List<Long> sinSurFileIds) {
        Set<Long> fileIds = new HashSet<>(sinSurFileIds.size());
        if (sinSurFileIds.isEmpty()) {
            return fileIds;
        }
        QFilter filter = new QFilter("sinsurfile", "in", sinSurFileIds);
        try (DataSet dataSet = HRBaseServiceHelper.create("hcsi_sibase")
            .queryDataSet("querySIBasesBySinSurFileIds", "sinsurfile", filter.toArray(), null, 0)) {
            for (Row row : dataSet) {
                fileIds.add(row.getLong("sinsurfile"));
            }
        }
        return fileIds;
    }
}
