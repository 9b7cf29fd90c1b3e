// Stand-in for the host platform (kd.bos): one changed value of a field (row, old and new value).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;

public class ChangeData extends RowDataEntity {

    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        super(rowIndex, dataEntity);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
