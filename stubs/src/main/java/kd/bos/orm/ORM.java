// Stand-in for the host platform: the object-relational layer over the entity store.
package kd.bos.orm;

import java.util.Map;

import host.EntityStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public abstract class ORM {
    public static ORM create() {
        return new ORMImpl();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : ds.rows()) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            obj.clearChanges();
            out.add(obj);
        }
        return out;
    }

    /** Aggregates over the matching rows; only "count" is offered. */
    public Object[] aggregate(String function, String entity, String[] fields, QFilter[] filters) {
        if (!"count".equalsIgnoreCase(function)) {
            throw new UnsupportedOperationException(function);
        }
        return new Object[]{EntityStore.query(entity, "id", filters, null, 0).size()};
    }
}
