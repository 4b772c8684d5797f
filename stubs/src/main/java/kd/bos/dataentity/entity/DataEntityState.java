// Stand-in for the host platform: the paging state of an object's entries on a form.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements java.io.Serializable {
    private final Map<String, int[]> entries = new HashMap<>();

    private int[] entry(String key) {
        return entries.computeIfAbsent(key, k -> new int[3]);
    }

    public void setEntryRowCount(String key, int count) {
        entry(key)[0] = count;
    }

    public int getEntryRowCount(String key) {
        return entry(key)[0];
    }

    public void setEntryPageSize(String key, int size) {
        entry(key)[1] = size;
    }

    public int getEntryPageSize(String key) {
        return entry(key)[1];
    }

    public void setEntryStartRowIndex(String key, int index) {
        entry(key)[2] = index;
    }

    public int getEntryStartRowIndex(String key) {
        return entry(key)[2];
    }
}
