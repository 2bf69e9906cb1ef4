// Stand-in for the host platform's listener of row clicks in a list (no method is called here).
package kd.bos.form.control.events;

public interface ListRowClickListener {
}
