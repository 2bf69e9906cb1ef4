// Stand-in for the host platform's listener of row selection in a grid (no method is called here).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
