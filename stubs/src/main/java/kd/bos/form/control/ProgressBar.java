// Stand-in for the host platform: a progress bar; the host polls its listeners while it runs.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        getListeners().add(listener);
    }

    public void start() {
        getState().put("running", true);
    }

    public void stop() {
        getState().put("running", false);
    }

    public boolean isRunning() {
        return Boolean.TRUE.equals(getState().get("running"));
    }

    public void setPercent(int percent, String text) {
        getState().put("percent", percent);
        getState().put("text", text);
    }
}
