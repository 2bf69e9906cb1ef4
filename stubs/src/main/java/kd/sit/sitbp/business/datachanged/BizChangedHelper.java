// Stand-in for the maker's SIT changed-data helper: business-change marks of a data entity (and of the open form's change state), and a Yes/No confirm listing the unsaved changes.
package kd.sit.sitbp.business.datachanged;

import java.util.List;
import java.util.Map;

import host.HostModel;
import host.HostView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizChangedHelper {
    public enum OperateEnum {
        ADD, DELETE
    }

    /** Adds the fields to the data entity's business-changed set, or removes them. */
    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> fields, OperateEnum operate) {
        if (operate == OperateEnum.ADD) {
            dataEntity.getDataEntityState().getBizChangedProperties().addAll(fields);
        } else {
            dataEntity.getDataEntityState().getBizChangedProperties().removeAll(fields);
        }
        for (HostView view : HostView.PAGES.values()) {
            if (view.getModel().getDataEntity() == dataEntity) {
                for (String field : fields) {
                    ((HostModel) view.getModel()).markChanged(field, operate == OperateEnum.ADD);
                }
            }
        }
    }

    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, Map<String, String> btnNames) {
        plugin.getView().showConfirm("以下数据已修改，是否放弃修改并退出？", changeDesc, MessageBoxOptions.YesNo,
            kd.bos.form.ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin));
    }
}
