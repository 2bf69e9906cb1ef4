/*
 * Social insurance file export plugin that overrides nothing, so only the interface's defaults
 * apply.
 */
package kd.sit.hcsi.formplugin.web.file.export;

import kd.hr.expt.common.plugin.HRExportPlugin;

public class SinsurFileHRExportPlugin implements HRExportPlugin {
}
