package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;

/**
 * 发起计算、更新计算校验时的提示信息：校验线程按缓存标识记录，页面再展示。
 */
public class SinSurCalLaunchMsgHelper {
    private static final String MESSAGES = "launchMessages";

    private static IHRAppCache cache(String cacheUUID) {
        return HRAppCache.get("socialCalParam_" + cacheUUID);
    }

    /** Records one check message under the cache key; the check threads call it. */
    @SuppressWarnings("unchecked")
    public static synchronized void addMessage(String cacheUUID, String message) {
        IHRAppCache cache = cache(cacheUUID);
        List<String> messages = cache.get(MESSAGES, List.class);
        messages = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
        messages.add(message);
        cache.put(MESSAGES, messages);
    }

    /** Shows the messages recorded under the key: one as an error notification, more on the operation-result page. */
    @SuppressWarnings("unchecked")
    public void showMessage(String cacheUUID, String operateName, String title, IFormView view) {
        List<String> messages = cache(cacheUUID).get(MESSAGES, List.class);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (messages.size() == 1) {
            view.showErrorNotification(messages.get(0));
            return;
        }
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(operateName, title, messages));
    }

    /** Whether any message is recorded under the key. */
    @SuppressWarnings("unchecked")
    public boolean hasMessage(String cacheUUID) {
        List<String> messages = cache(cacheUUID).get(MESSAGES, List.class);
        return messages != null && !messages.isEmpty();
    }
}
