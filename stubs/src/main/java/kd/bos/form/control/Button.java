// Stand-in for the host platform's button: a click listener that is a form plugin gets the button's clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Button extends Control {
    public void addClickListener(ClickListener listener) {
        if (listener instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener).addClickListeners(getKey());
        }
    }
}
