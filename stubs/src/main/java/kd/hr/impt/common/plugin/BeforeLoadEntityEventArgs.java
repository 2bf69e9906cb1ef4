// Stand-in for the HR import framework's event before rows are matched to stored records: the filters every match must pass.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeLoadEntityEventArgs {
    private final List<ImportBillData> billDatas;
    private final List<QFilter> commonFilters = new ArrayList<>();

    public BeforeLoadEntityEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
