// Stand-in for the host platform: saving entity objects to the entity store.
package kd.bos.servicehelper.operation;

import host.EntityStore;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    /** Inserts objects without an id (one is assigned) and writes all properties of the others. */
    public static Object[] save(DynamicObject[] objs) {
        return EntityStore.save(objs);
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return EntityStore.save(objs);
    }

    /** Runs the entity's save operation (its operation plug-ins, then the save). */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(entity, "save", objs, option);
    }

    /** Writes only the properties that were set on the objects to their stored rows. */
    public static void update(DynamicObject obj) {
        EntityStore.update(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        EntityStore.update(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        EntityStore.update(objs);
    }
}
