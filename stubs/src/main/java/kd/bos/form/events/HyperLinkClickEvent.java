// Stand-in for the host platform's hyperlink click: the control clicked, the field and the row.
package kd.bos.form.events;

public class HyperLinkClickEvent {
    private final Object source;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(String fieldName, int rowIndex) {
        this(null, fieldName, rowIndex);
    }

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        this.source = source;
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
