// Stand-in for the host platform's listener of a list's set-filter event.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent event);
}
