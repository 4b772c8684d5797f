// Stand-in for the host platform: the data model of a form, over one entity object; setting a
// value tells the form's plug-ins (propertyChanged).
package kd.bos.mvc.form;

import java.util.Objects;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject dataEntity;

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored here, so the same object comes back either way, whereas on the
        // platform the flag decides whether entry rows are included.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        if (type.getRefEntity(key) != null) {
            return dataEntity.getDynamicObject(key);
        }
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = getValue(key);
        if (value instanceof String && ((String) value).trim().isEmpty()
                && "kd.bos.form.field.DateEdit".equals(view.controlClass(key))) {
            value = null;
        }
        String ref = type.getRefEntity(key);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            value = EntityStore.resolveRef(ref, value);
        }
        dataEntity.set(key, value);
        if (!Objects.equals(normal(old), normal(value))) {
            ChangeData change = new ChangeData(0, dataEntity, old, value);
            view.firePropertyChanged(new PropertyChangedArgs(new DynamicProperty(key), new ChangeData[]{change}));
        }
    }

    private static Object normal(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * Does nothing in this stub, unlike the platform, which refreshes the entry's cached rows from
     * the given collection.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
