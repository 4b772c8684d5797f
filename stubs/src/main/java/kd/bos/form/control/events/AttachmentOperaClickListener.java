// Stand-in for the host platform: listens to operation clicks on attachments.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
    default void attachmentOperaClick(AttachmentOperaClickEvent evt) {
    }
}
