// Stand-in for the host platform: deleting entity rows from the entity store.
package kd.bos.servicehelper.operation;

import host.EntityStore;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.deleteByIds(type.getName(), pks);
    }

    /** Runs the entity's delete operation (its operation plug-ins, then the delete). */
    public OperationResult deleteOperate(String entity, Object[] pks) {
        return Operations.executeByIds(entity, "delete", pks, OperateOption.create());
    }
}
