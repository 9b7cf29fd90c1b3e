/*
 * Immutable wrapper around one action code; for the only defined code, toString renders as
 * ReturnDataBean[Close].
 */
package kd.fi.fa.business.model;

/**
 * 移动端表单返回给父页面的数据
 */
public class ReturnDataBean {

    public enum ActionCode {
        Close
    }

    private final ActionCode actionCode;

    public ReturnDataBean(ActionCode actionCode) {
        this.actionCode = actionCode;
    }

    @Override
    public String toString() {
        return "ReturnDataBean[" + actionCode + "]";
    }
}
