// Stand-in for the host platform: listens to progress polls of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent evt) {
    }
}
