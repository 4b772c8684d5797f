// Stand-in for the host platform: an upload about to happen.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
