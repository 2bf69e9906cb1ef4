// Stand-in for the maker's SIT form plugin base: a pass-through form plugin.
package kd.sit.sitbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SITBaseFormPlugin extends AbstractFormPlugin {
}
