// Stand-in for the host platform: an attachment panel; keeps the files uploaded to it (temp
// urls until the form saves them) and passes upload events to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> data = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        getListeners().add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        getListeners().add(listener);
    }

    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        getListeners().add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    public void upload(List<Map<String, Object>> files) {
        data.addAll(files);
    }

    public void bindData(List<Map<String, Object>> files) {
        data.clear();
        data.addAll(files);
    }
}
