// Stand-in for the host platform: flat queries over the entity store.
package kd.bos.servicehelper;

import host.DataSets;
import host.EntityStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return EntityStore.exists(entity, filters);
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.loadById(entity, pk, "id") != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DataSet ds = DataSets.of(EntityStore.rows(entity, fields, filters));
        return orderBy == null ? ds : ds.orderBy(orderBy.split(","));
    }
}
