// Stand-in for the host platform (kd.bos): the base of an operation plug-in the entity's metadata lists for an operation.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.OperateOption;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = new OperateOption();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The data entities the operation passed, before they are stored. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
