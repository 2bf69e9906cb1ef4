// Stand-in for the maker's SIT list plugin base: a pass-through list plugin with the app id used for permission checks.
package kd.sit.sitbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SITDataBaseList extends AbstractListPlugin {
    /** The app the page checks rights in: the show parameter's, else the given default. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
