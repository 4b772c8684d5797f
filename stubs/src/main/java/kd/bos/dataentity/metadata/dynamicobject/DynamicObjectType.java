// Stand-in for the host platform: the type of a dynamic entity object (its name and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.List;

import host.Metadata;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements Cloneable {
    private String name;
    private DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private final DynamicProperty primaryKey = new DynamicProperty("id");
    private List<String> texts = Collections.emptyList();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.texts = Metadata.list("entity." + name + ".texts");
        for (String entry : Metadata.list("entity." + name + ".entries")) {
            properties.put(entry, new EntryProp(entry, new EntryType(entry, name)));
        }
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    /** The entity a reference property points at, from the metadata, or null for a plain value. */
    public String getRefEntity(String property) {
        return Metadata.ref(name, property);
    }

    /** Whether a property is a text field, which reads "" until it is set ("entity.<e>.texts"). */
    public boolean isText(String property) {
        return texts.contains(property);
    }

    /** The text fields of the entity. */
    public List<String> getTexts() {
        return texts;
    }

    public EntryType getEntryType(String entryKey) {
        Object prop = properties.get(entryKey);
        if (prop instanceof EntryProp) {
            return (EntryType) ((EntryProp) prop).getItemType();
        }
        EntryType type = new EntryType(entryKey, name);
        properties.put(entryKey, new EntryProp(entryKey, type));
        return type;
    }

    public boolean isEntry(String key) {
        return properties.get(key) instanceof EntryProp;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DynamicPropertyCollection();
        copy.properties.putAll(properties);
        return copy;
    }
}
