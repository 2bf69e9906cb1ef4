// Stand-in for the host platform's control: a key on a view; subclasses add what the plugins call.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Records a property that a plugin set on this control, on the host view that holds it (kind: property, key: control). */
    protected void record(String property, Object value) {
        if (view instanceof host.HostView) {
            ((host.HostView) view).recordValue(property, key, value);
        }
    }
}
