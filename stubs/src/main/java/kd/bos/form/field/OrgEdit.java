// Stand-in for the host platform (kd.bos): the edit of an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    public void setIsOnlyDisplayOrgLeaves(boolean onlyLeaves) {
        putState("onlyDisplayOrgLeaves", onlyLeaves);
    }
}
