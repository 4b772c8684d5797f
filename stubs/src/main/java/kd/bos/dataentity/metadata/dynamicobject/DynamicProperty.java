// Stand-in for the host platform: one property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private String name;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
