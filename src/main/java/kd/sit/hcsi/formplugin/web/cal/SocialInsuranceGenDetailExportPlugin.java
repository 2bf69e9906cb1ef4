/*
 * Exports the F7 generation-detail list, inheriting all behaviour from F7ListExportPlugin.
 */
package kd.sit.hcsi.formplugin.web.cal;

import kd.sit.hcsi.formplugin.web.common.F7ListExportPlugin;

public final class SocialInsuranceGenDetailExportPlugin extends F7ListExportPlugin {

}
