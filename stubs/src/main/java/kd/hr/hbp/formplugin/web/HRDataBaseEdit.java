// Stand-in for the maker's HR library: the edit-form plugin base of HR base data (passes the events through).
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HRDataBaseEdit extends AbstractFormPlugin {
}
