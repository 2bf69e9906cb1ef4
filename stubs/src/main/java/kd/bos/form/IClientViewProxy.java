// Stand-in for the host platform's client view proxy: client actions and the client state of entry grids.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    EntryState getEntryState(String entryKey);

    /** The client state of an entry grid: its focused row. */
    class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
