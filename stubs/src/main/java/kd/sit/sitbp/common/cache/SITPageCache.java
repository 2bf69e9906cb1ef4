// Stand-in for the maker's SIT page cache: objects kept as JSON in the view's page cache.
package kd.sit.sitbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SITPageCache {
    private final IFormView view;

    public SITPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, JSON.toJSONString(value));
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }
}
