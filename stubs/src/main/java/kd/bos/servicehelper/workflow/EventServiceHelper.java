// Stand-in for the host platform: business event bus (kd.bos.servicehelper.workflow); events are recorded in order.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {

    private static Log log = LogFactory.getLog(EventServiceHelper.class);

    private static final List<String[]> EVENTS = new ArrayList<>();

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String json) {
        synchronized (EVENTS) {
            EVENTS.add(new String[] { eventNumber, json });
        }
        log.debug("event {}: {}", eventNumber, json);
    }

    /** Events triggered so far, each as {event number, json}. */
    public static List<String[]> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void clear() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
