// Stand-in for the host platform (kd.bos): an operation run from a form on its entity.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    private final String entityId;
    private final OperateOption option = new OperateOption();

    public FormOperate(String operateKey, String type, String entityId) {
        super(operateKey, type);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public OperateOption getOption() {
        return option;
    }
}
