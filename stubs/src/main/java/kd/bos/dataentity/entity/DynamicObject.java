// Stand-in for the host platform: a dynamic entity object, a property bag of one entity row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class DynamicObject implements java.io.Serializable {
    private final transient DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * A key that was never set reads as null here, or as "" for a text field. The platform's
     * DynamicObject throws instead when the key is not a property of its type.
     */
    public Object get(String key) {
        if (!values.containsKey(key) && type != null && type.isEntry(key)) {
            return getDynamicObjectCollection(key);
        }
        Object v = values.get(key);
        return v == null && type != null && type.isText(key) ? "" : v;
    }

    /** The value of the property at that position (the primary key comes first). */
    public Object get(int index) {
        List<Object> list = new ArrayList<>(values.values());
        return index < list.size() ? list.get(index) : null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
        changed.add(key);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String refEntity = type == null ? null : type.getRefEntity(key);
        DynamicObject ref = EntityStore.resolveRef(refEntity, v);
        if (ref != null) {
            values.put(key, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        EntryType entryType = type == null ? new EntryType(key, "") : type.getEntryType(key);
        DynamicObjectCollection coll = new DynamicObjectCollection(entryType, this);
        values.put(key, coll);
        changed.add(key);
        return coll;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The properties this object holds, in order (used by the stand-in's store). */
    public Map<String, Object> properties() {
        return Collections.unmodifiableMap(values);
    }

    /** The properties set since the object was built or loaded (used by the stand-in's store). */
    public Set<String> changedProperties() {
        return Collections.unmodifiableSet(changed);
    }

    /** Marks the object as freshly loaded (used by the stand-in's store). */
    public void clearChanges() {
        changed.clear();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
