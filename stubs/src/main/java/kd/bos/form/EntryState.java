// Stand-in for the host platform's client state of one entry grid: its selected row indexes.
package kd.bos.form;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    /** The focused row: the first selected one, else -1. */
    public int getFocusRow() {
        return selectedRows.length == 0 ? -1 : selectedRows[0];
    }
}
