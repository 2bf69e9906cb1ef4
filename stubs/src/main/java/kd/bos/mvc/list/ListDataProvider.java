// Stand-in for the host platform's list data provider: whether a select-all hands over only primary keys.
package kd.bos.mvc.list;

public class ListDataProvider {
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** What the host reads of the provider. */
    public boolean onlyPKForSelectAll() {
        return isOnlyPK4SelectedAllRows();
    }
}
