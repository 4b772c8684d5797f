// Stand-in for the host platform: the row type of an entry of an entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private final String parentEntity;

    public EntryType(String name, String parentEntity) {
        super(parentEntity + "." + name);
        this.parentEntity = parentEntity;
    }

    public String getParentEntity() {
        return parentEntity;
    }
}
