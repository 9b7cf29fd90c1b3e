// Stand-in for the host platform (kd.bos): the arguments of a push (source bills → target bill type).
package kd.bos.entity.botp.runtime;

public class PushArgs {

    private String targetEntityNumber;

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
