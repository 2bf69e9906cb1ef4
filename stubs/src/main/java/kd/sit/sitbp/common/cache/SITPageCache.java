// Stand-in for the maker's page-cache wrapper of a view.
package kd.sit.sitbp.common.cache;

import kd.bos.form.IFormView;

public class SITPageCache {
    private final IFormView view;

    public SITPageCache(IFormView view) {
        this.view = view;
    }

    public String get(String key) {
        return view.getPageCache().get(key);
    }

    public void put(String key, String value) {
        view.getPageCache().put(key, value);
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }
}
