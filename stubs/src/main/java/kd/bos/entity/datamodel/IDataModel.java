// Stand-in for the host platform: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Declares only a few of the platform's IDataModel methods; the platform interface also has
 * methods such as createNewEntryRow and deleteEntryRow, which this stub lacks.
 */
public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    Object getValue(String key);

    void setValue(String key, Object value);

    void updateEntryCache(DynamicObjectCollection rows);
}
