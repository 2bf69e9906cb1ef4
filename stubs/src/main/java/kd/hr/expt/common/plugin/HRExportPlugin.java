// Stand-in for the maker's HR export framework: the export plugin type (no member is called).
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
}
