// Stand-in for the host platform (kd.bos): entry rows are about to be deleted, may be cancelled.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeDeleteRowEventArgs {

    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
