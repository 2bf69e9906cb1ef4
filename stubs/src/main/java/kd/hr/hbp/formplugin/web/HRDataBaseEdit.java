// Stand-in for the maker's HR edit-plugin base of basedata forms: a pass-through form plugin.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
