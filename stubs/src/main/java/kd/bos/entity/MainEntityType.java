// Stand-in for the host platform: the type of a main (stored) entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The table name of the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    /**
     * Every entity gives this same app id in this stub; the platform gives the app the entity
     * belongs to.
     */
    public String getAppId() {
        return "ysq_rpamc";
    }

    public void registerSimpleProperty(DynamicProperty property) {
        getProperties().put(property.getName(), property);
    }
}
