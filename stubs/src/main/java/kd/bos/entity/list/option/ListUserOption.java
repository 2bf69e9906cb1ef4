// Stand-in for the host platform's user options of a list: whether an export with no selection exports the whole list.
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }

}
