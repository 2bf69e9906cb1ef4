// Stand-in for the maker's SIT changed-data helper: marks fields of an open form's data as changed or not; a Yes/No confirm listing the unsaved changes.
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

    public static void operateBizChangedSet(DynamicObject dataEntity, List<String> keys, OperateEnum operate) {
        for (HostView view : HostView.PAGES.values()) {
            if (view.getModel().getDataEntity() == dataEntity) {
                for (String key : keys) {
                    ((HostModel) view.getModel()).markChanged(key, operate == OperateEnum.ADD);
                }
            }
        }
    }

    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, Map<String, String> btnNames) {
        plugin.getView().showConfirm("以下数据已修改，是否放弃修改并退出？", changeDesc, MessageBoxOptions.YesNo,
            kd.bos.form.ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin));
    }
}
