// Stand-in for the host platform (kd.bos): whether a data entity came from the database, and its changed fields.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;
    private final Map<Object, Boolean> bizChanged = new HashMap<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(Object ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }

    public boolean isBizChanged(Object ordinal) {
        return Boolean.TRUE.equals(bizChanged.get(ordinal));
    }
}
