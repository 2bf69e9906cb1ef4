// Stand-in for the host platform's combo field editor.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
