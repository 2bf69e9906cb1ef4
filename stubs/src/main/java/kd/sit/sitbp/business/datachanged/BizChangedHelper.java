// Small working replacement of the SIT library's helper of user-made changes: marks fields of an open form's data as
// changed or not, and asks before closing with the changes listed.
package kd.sit.sitbp.business.datachanged;

import java.util.List;

import host.HostModel;
import host.HostView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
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

    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, Object extra) {
        String message = ResManager.loadKDString("以下数据有修改，是否放弃修改并关闭？{0}", "BizChangedHelper_0", "sit-sitbp-business", changeDesc);
        plugin.getView().showConfirm(message, changeDesc, MessageBoxOptions.YesNo, ConfirmTypes.Default,
            new ConfirmCallBackListener(callBackId, plugin));
    }
}
