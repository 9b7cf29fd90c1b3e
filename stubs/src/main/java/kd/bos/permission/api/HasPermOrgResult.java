// Stand-in for the host platform (kd.bos): the orgs a user has a permission in (or all orgs).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted orgs (with all-org permission: every org held). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
