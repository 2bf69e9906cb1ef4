// Stand-in for the maker's SIT library: asks whether to discard unsaved changes, answered through the plugin's confirmCallBack.
package kd.sit.sitbp.business.datachanged;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizChangedHelper {
    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, Object extra) {
        plugin.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "BizChangedHelper_0", "sit-sitbp-business"),
            changeDesc, MessageBoxOptions.YesNo, kd.bos.form.ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin));
    }
}
