// Stand-in for the host platform (kd.bos): the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setValue(String name, Object value, int row, int parentRow);

    void createNewData();

    void createNewData(DynamicObject data);

    DynamicObjectCollection getEntryEntity(String entry);

    Object getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    int insertEntryRow(String entry, int row);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    Object getContextVariable(String name);
}
