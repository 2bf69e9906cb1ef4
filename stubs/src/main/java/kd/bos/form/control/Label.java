// Stand-in for the host platform's label control: the text set is recorded by the view under "labels".
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import host.HostView;

public class Label extends Control {
    @SuppressWarnings("unchecked")
    public void setText(String text) {
        ((Map<String, Object>) ((HostView) getView()).record.computeIfAbsent("labels", k -> new LinkedHashMap<>())).put(getKey(), text);
    }
}
