// Stand-in for the host platform: an attachment marked on a panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {
    public AttachmentMarkEvent(Object source) {
        super(source);
    }
}
