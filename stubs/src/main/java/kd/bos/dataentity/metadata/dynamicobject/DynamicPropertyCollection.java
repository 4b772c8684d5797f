// Stand-in for the host platform: the properties of a dynamic entity type, by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;

public class DynamicPropertyCollection extends LinkedHashMap<String, Object> {
    public boolean containsKey(String key) {
        return super.containsKey(key);
    }
}
