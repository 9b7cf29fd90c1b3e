// Stand-in for the host platform (kd.bos): a request to lock an operation on a data row (network control).
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataObjId;
    private final String dataObjNumber;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String operationName;

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityKey, String operationKey,
                         boolean strict, String operationName) {
        this.dataObjId = dataObjId;
        this.dataObjNumber = dataObjNumber;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.operationName = operationName;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getOperationName() {
        return operationName;
    }
}
