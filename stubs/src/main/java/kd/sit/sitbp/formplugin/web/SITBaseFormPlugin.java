// Stand-in for the maker's SIT library: the form plugin base of SIT forms (passes the events through).
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class SITBaseFormPlugin extends AbstractFormPlugin {
}
