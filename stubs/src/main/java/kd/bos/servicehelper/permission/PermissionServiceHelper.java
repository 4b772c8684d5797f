// Stand-in for the host platform: permissions; a user may work in the orgs of its departments
// and all orgs under them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewNumber, String appId, String entity, String permItem) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = EntityStore.loadById("bos_user", userId, null);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                depts.add(row.getLong("dpt"));
            }
        }
        return new HasPermOrgResult(false, OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, depts, true));
    }
}
