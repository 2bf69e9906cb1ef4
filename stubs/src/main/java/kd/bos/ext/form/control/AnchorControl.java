// Stand-in for the host platform's anchor control; the items given are recorded on the view.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        List<String> targets = new ArrayList<>();
        items.forEach(item -> targets.add(item.getTarget() + ":" + item.getCaption()));
        ((HostView) getView()).recordValue("anchors", getKey(), targets);
    }
}
