// Stand-in for the host platform's entry grid: its field editors, from the fields the form metadata lists for the entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    /** One editor a field; a field whose control the metadata does not name is a plain field editor. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : Meta.fields(getView().getFormShowParameter().getFormId(), getKey())) {
            Control control = getView().getControl(field);
            if (control instanceof FieldEdit) {
                edits.add((FieldEdit) control);
            } else {
                FieldEdit edit = new FieldEdit();
                edit.setKey(field);
                edit.setView(getView());
                edits.add(edit);
            }
        }
        return edits;
    }

    /** The selected rows, from the client state of the grid. */
    public int[] getSelectRows() {
        return getView().getService(kd.bos.form.IClientViewProxy.class).getEntryState(getKey()).getSelectedRows();
    }
}
