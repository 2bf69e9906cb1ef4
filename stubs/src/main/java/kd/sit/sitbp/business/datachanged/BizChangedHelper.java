// Stand-in for the maker's SIT changed-data helper: a Yes/No confirm listing the unsaved changes.
package kd.sit.sitbp.business.datachanged;

import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizChangedHelper {
    public static void showConfirm(AbstractFormPlugin plugin, String changeDesc, String callBackId, Map<String, String> btnNames) {
        plugin.getView().showConfirm("以下数据已修改，是否放弃修改并退出？", changeDesc, MessageBoxOptions.YesNo,
            kd.bos.form.ConfirmTypes.Default, new ConfirmCallBackListener(callBackId, plugin));
    }
}
