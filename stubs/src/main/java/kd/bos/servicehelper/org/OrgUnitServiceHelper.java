// Stand-in for the host platform: the org tree, kept as bos_org entities with a "parent" reference.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.EntityStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The orgs under the given ones in any depth (and the given ones when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(orgIds);
        if (includeSelf) {
            out.addAll(orgIds);
        }
        while (!todo.isEmpty()) {
            Long parent = todo.remove(0);
            // The viewNumber argument is ignored in this stub, so every call walks the single
            // parent tree kept in bos_org, whereas the platform looks up subordinates within the
            // org view that the number names.
            for (DynamicObject child : EntityStore.query("bos_org", "id", new QFilter[]{new QFilter("parent", "=", parent)}, null, 0)) {
                if (out.add(child.getLong("id"))) {
                    todo.add(child.getLong("id"));
                }
            }
        }
        return new ArrayList<>(out);
    }

    public static Map<String, Object> getOrgProperty(Long orgId, List<String> properties) {
        Map<String, Object> out = new LinkedHashMap<>();
        DynamicObject org = EntityStore.loadById("bos_org", orgId, null);
        if (org != null) {
            for (String p : properties) {
                out.put(p, org.get(p));
            }
        }
        return out;
    }

    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        List<TreeNode> out = new ArrayList<>();
        for (DynamicObject child : EntityStore.query("bos_org", "id,name", new QFilter[]{new QFilter("parent", "=", param.getId())}, null, 0)) {
            out.add(new TreeNode(child.getString("id"), child.getString("name")));
        }
        return out;
    }
}
