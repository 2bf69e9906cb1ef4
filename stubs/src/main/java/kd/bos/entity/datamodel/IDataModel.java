// Stand-in for the host platform's data model: one data entity with its entry rows; host.HostModel implements it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String key);

    DynamicObject getEntryRowEntity(String key, int row);

    int getEntryRowCount(String key);

    int createNewEntryRow(String key);

    int[] batchCreateNewEntryRow(String key, int count);

    void deleteEntryRow(String key, int row);

    void deleteEntryRows(String key, int[] rows);

    void deleteEntryData(String key);

    boolean getDataChanged();

    String getChangeDesc();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void updateCache();
}
