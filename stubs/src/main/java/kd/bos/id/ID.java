// Stand-in for the host platform: unique numeric ids.
package kd.bos.id;

import host.EntityStore;

public class ID {
    public static long genLongId() {
        return EntityStore.newId();
    }
}
