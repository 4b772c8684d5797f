// Stand-in for the host platform: the log store, kept as entities in the same entity store.
package kd.bos.logorm;

import java.util.List;

import host.DataSets;
import host.EntityStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public long[] insert(List<DynamicObject> objs) {
        EntityStore.save(objs.toArray(new DynamicObject[0]));
        long[] ids = new long[objs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = objs.get(i).getLong("id");
        }
        return ids;
    }

    public int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int offset, int limit) {
        DynamicObjectCollection all = EntityStore.query(entity, fields, filters, null, 0);
        DynamicObjectCollection out = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(offset, 0); i < all.size() && (limit <= 0 || out.size() < limit); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    /** Rows of the log entity; limit and offset page them. */
    public DataSet queryDataSet(String entity, String fields, QFilter[] filters, int limit, int offset) {
        return DataSets.of(EntityStore.rows(entity, fields, filters)).limit(offset, limit <= 0 ? Integer.MAX_VALUE : limit);
    }
}
