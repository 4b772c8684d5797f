// Stand-in host: the org service over the bos_org entities.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgService implements IOrgService {
    @Override
    public List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(String.valueOf(viewId), orgIds, includeSelf);
    }

    @Override
    public List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (TreeNode node : OrgUnitServiceHelper.getTreeChildren(param)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", node.getId());
            map.put("name", node.getText());
            out.add(map);
        }
        return out;
    }
}
