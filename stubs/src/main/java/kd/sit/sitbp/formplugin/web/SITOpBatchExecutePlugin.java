// Stand-in for the maker's SIT batch executor of list operations: the operation runs on its selected rows as one batch.
package kd.sit.sitbp.formplugin.web;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class SITOpBatchExecutePlugin {
    /** Lets the operation go on over all its selected rows in one batch (the platform's own batching skipped). */
    public static void invokeBatchOp(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        option.setVariableValue("batchop_batchsize", String.valueOf(operate.getListSelectedData() == null ? 0
            : operate.getListSelectedData().size()));
        option.setVariableValue("bos_skip_op_batch", Boolean.TRUE.toString());
    }
}
