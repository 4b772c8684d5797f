// Stand-in for the host platform: primary keys reserved from a table.
package kd.bos.servicehelper;

import host.EntityStore;

public class DBServiceHelper {
    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(EntityStore.newId());
        }
        return ids;
    }
}
