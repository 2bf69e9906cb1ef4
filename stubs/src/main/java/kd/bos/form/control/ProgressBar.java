// Stand-in for the host platform's progress bar: start/stop/percent are recorded; tick() is the client's poll.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.HostView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        ((HostView) getView()).recordValue("progressBars", getKey(), "started");
    }

    public void stop() {
        running = false;
        ((HostView) getView()).recordValue("progressBars", getKey(), "stopped");
    }

    public void setPercent(int percent) {
        ((HostView) getView()).recordValue("progressPercents", getKey(), percent);
    }

    /** One poll of the client while the bar runs: the listeners report the percentage, which is recorded. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        setPercent(event.getProgress());
    }

    public boolean isRunning() {
        return running;
    }
}
