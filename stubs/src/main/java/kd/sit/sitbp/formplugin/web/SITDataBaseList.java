// Stand-in for the maker's SIT library list plugin base: the platform list events, and the app whose rights are checked.
package kd.sit.sitbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class SITDataBaseList extends AbstractListPlugin {
    /** The app id that the list was opened to check rights under, else the given default. */
    protected String getCheckRightAppId(String defaultAppId) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }
}
