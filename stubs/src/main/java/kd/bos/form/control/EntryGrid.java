// Stand-in for the host platform's entry grid: the selected rows come from the host view.
package kd.bos.form.control;

import host.HostView;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        return ((HostView) getView()).entrySelection(getKey());
    }
}
