// Stand-in for the host platform (kd.bos): the "new" operation of a form.
package kd.bos.form.operate;

public class New extends FormOperate {

    public New(String operateKey, String entityId) {
        super(operateKey, "new", entityId);
    }
}
