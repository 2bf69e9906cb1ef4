// Stand-in for the maker's SIT form plugin base: a pass-through form plugin with the app id used for permission checks.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SITBaseFormPlugin extends AbstractFormPlugin {
    /** The app the page checks rights in: the show parameter's, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
