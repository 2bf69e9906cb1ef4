// Stand-in for the host platform's progress bar listener (the platform's spelling).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
