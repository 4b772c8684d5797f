// Stand-in host: runs an operation on entity objects: its operation plug-ins from the metadata
// ("op.<entity>.<opKey>.plugins"), their validators, the transaction call, then the built-in
// action ("op.<entity>.<opKey>.action": save, delete or none).
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;

public final class Operations {
    private Operations() {
    }

    public static String action(String entity, String opKey) {
        String action = Metadata.get("op." + entity + "." + opKey + ".action");
        if (action != null) {
            return action.trim();
        }
        return "save".equals(opKey) || "delete".equals(opKey) ? opKey : "none";
    }

    public static OperationResult executeByIds(String entity, String opKey, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = EntityStore.loadById(entity, pk, null);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return execute(entity, opKey, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String entity, String opKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : Metadata.list("op." + entity + "." + opKey + ".plugins")) {
            plugins.add((AbstractOperationServicePlugIn) Plugins.create(cls));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            extended[i] = new ExtendedDataEntity(objs[i], i);
        }
        List<DynamicObject> valid = new ArrayList<>(List.of(objs));
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(entity, extended);
            v.validate();
            for (ValidateResult error : v.getErrors()) {
                result.getValidateResult().getValidateErrors().add(error);
                if (error.getDataEntity() != null) {
                    valid.remove(error.getDataEntity().getDataEntity());
                }
            }
        }
        if (!result.getValidateResult().getValidateErrors().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorInfo());
            if (valid.isEmpty()) {
                return result;
            }
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        String action = action(entity, opKey);
        if ("save".equals(action)) {
            // a save gives new rows their primary key before the transaction, so plug-ins read it
            for (DynamicObject d : data) {
                Object pk = d.getPkValue();
                if (pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString().trim())) {
                    d.set("id", EntityStore.newId());
                }
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        if ("save".equals(action)) {
            EntityStore.save(data);
        } else if ("delete".equals(action)) {
            Object[] pks = new Object[data.length];
            for (int i = 0; i < data.length; i++) {
                pks[i] = data[i].getPkValue();
            }
            EntityStore.deleteByIds(entity, pks);
        }
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }
}
