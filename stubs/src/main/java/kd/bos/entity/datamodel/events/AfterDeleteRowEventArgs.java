// Stand-in for the host platform (kd.bos): entry rows were deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {

    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
