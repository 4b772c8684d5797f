// Stand-in for the host platform: listens to attachments being marked.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    default void mark(AttachmentMarkEvent evt) {
    }
}
