// Stand-in for the maker's SIT library bill plugin base: the platform bill events, and the app whose rights are checked.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SITDataBaseEdit extends AbstractFormPlugin {
    /** The app the page checks rights in: the show parameter's, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
