// Stand-in for the host platform: loading full entity objects from the entity store.
package kd.bos.servicehelper;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.load(entity, fields, filters, orderBy);
    }

    /** The row with that id; a missing row is an error, as on the platform (callers catch it). */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject obj = EntityStore.loadById(entity, pk, fields);
        if (obj == null) {
            throw new KDException("数据不存在或已删除：" + entity + " " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entity, fields, filters, null);
        return objs.length == 0 ? null : objs[0];
    }
}
