// Stand-in for the HR import framework's event after validation: the rows that passed, before objects are built from them.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterValidateEventArgs {
    private final List<ImportBillData> billDatas;

    public AfterValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
