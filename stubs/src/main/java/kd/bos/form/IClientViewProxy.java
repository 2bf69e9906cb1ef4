// Stand-in for the host platform's client-side state of a view: the selected rows of its entry grids.
package kd.bos.form;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);

    void addAction(String action, Object param);
}
