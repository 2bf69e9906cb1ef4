/*
 * List plugin for the base calculation detail list that refreshes the list after a
 * donothing_recalculate or donothing_write operation, so the rows show the changed values.
 */
package kd.sit.hcsi.formplugin.web.calbase;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public final class BaseCalDetList extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        if ("donothing_recalculate".equals(operateKey) || "donothing_write".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
