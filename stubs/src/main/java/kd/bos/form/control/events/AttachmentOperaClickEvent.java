// Stand-in for the host platform: an operation click on an attachment.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentOperaClickEvent extends EventObject {
    public AttachmentOperaClickEvent(Object source) {
        super(source);
    }
}
