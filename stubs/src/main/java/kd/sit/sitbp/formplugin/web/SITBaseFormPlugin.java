// Small working replacement of the SIT library's form plugin base: a click listener, and the app id that permissions are checked against.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public abstract class SITBaseFormPlugin extends AbstractFormPlugin implements ClickListener {
    /** The custom param checkRightAppId of the form, else the default given. */
    public String getCheckRightAppId(String defaultAppId) {
        String appId = (String) getView().getFormShowParameter().getCustomParam("checkRightAppId");
        return StringUtils.isEmpty(appId) ? defaultAppId : appId;
    }
}
