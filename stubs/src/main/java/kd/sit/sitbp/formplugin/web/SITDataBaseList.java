// Stand-in for the maker's SIT library: the list plugin base of SIT base data; the check-right app of the list.
package kd.sit.sitbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

public abstract class SITDataBaseList extends AbstractListPlugin {
    protected String getCheckRightAppId(String defaultAppId) {
        return SITPermissionServiceHelper.getCheckRightAppId(getView(), defaultAppId);
    }
}
