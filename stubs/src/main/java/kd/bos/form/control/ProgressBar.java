// Stand-in for the host platform's progress bar: started, stopped and percent are recorded; the runner's "progress" event ticks it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        ((HostView) getView()).recordValue("progress", getKey(), percent);
    }

    public void start() {
        ((HostView) getView()).recordValue("progressRunning", getKey(), true);
    }

    public void stop() {
        ((HostView) getView()).recordValue("progressRunning", getKey(), false);
    }

    /** One tick of a started bar: the listeners read the progress, which is recorded. */
    public void tick() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        setPercent(event.getProgress());
    }
}
