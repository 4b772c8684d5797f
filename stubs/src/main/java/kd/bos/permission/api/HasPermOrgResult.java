// Stand-in for the host platform: the orgs a user has a permission in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> orgs) {
        this.allOrgPerm = allOrgPerm;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
