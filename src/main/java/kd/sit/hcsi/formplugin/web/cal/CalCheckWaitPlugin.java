/*
 * Waits for the background checks of a calculation run. On open and on each progress-bar tick, it
 * reads the total, success and fail counts from the cache named by the page's cacheUUID parameter
 * and shows the share checked. Once every record is checked, it returns cacheUUID to the calling
 * page and closes. The page relies on the checking code writing its counts under that same cache
 * key.
 */
package kd.sit.hcsi.formplugin.web.cal;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 计算校验等待页面（hcsi_calcheckwait）：按 cacheUUID 读取校验线程在 socialCalParam_ 缓存中写下的成功、失败数，
 * 全部校验完后把 cacheUUID 返回给打开它的页面并关闭，由其展示校验信息或计算进度。
 */
public class CalCheckWaitPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String KEY_PROGRESSBAR = "progressbarap";

    @Override
    public void initialize() {
        super.initialize();
        // The listener is attached here, before the bar starts, so that every tick reaches
        // onProgress.
        ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Checks once before starting the bar, so a run that has already finished closes the page
        // without waiting for a tick.
        if (!this.finishIfChecked(null)) {
            ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
            progressBar.start();
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        this.finishIfChecked(progressEvent);
    }

    /** Shows the share checked; once all are checked, hands the key back and closes. Returns whether it closed. */
    private boolean finishIfChecked(ProgressEvent progressEvent) {
        String cacheUUID = this.getView().getFormShowParameter().getCustomParam("cacheUUID");
        IHRAppCache appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        int total = intValue(appCache.get("totalCount", Integer.class));
        // Missing counts read as 0. For example, total 3 with success 1 and fail 1 gives checked 2
        // and a bar of 66. A total of 0 shows 100 and closes at once.
        int checked = intValue(appCache.get("successCount", Integer.class)) + intValue(appCache.get("failCount", Integer.class));
        if (progressEvent != null) {
            progressEvent.setProgress(total == 0 ? 100 : Math.min(100, checked * 100 / total));
        }
        if (checked < total) {
            return false;
        }
        Map<String, String> returnData = new HashMap<>(1);
        returnData.put("cacheUUID", cacheUUID);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
        return true;
    }

    private static int intValue(Integer value) {
        return value == null ? 0 : value;
    }
}
