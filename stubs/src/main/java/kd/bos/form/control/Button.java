// Stand-in for the host platform's button: a click listener makes the host deliver its clicks.
package kd.bos.form.control;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Button extends Control {
    public void addClickListener(Object listener) {
        if (listener instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener).addClickListeners(getKey());
        }
    }
}
