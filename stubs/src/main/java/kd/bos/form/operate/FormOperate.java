// Stand-in for the host platform's form operation: its key, name and options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.IEntityOperate;

public class FormOperate implements IEntityOperate {
    private final String operateKey;
    private final OperateOption option;
    private boolean cancelRefresh;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }
}
