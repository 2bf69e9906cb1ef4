// Stand-in for the host platform's form operation: its key, name, options and the list rows it works on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final OperateOption option;
    private String operateName;
    private ListSelectedRowCollection listSelectedData;
    /** True until a plugin clears it: only then does the list refresh after the operation. */
    private boolean cancelRefresh = true;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.operateName = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateName);
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }
}
