// Stand-in for the host platform: the org service.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgTreeParam;

public interface IOrgService {
    List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf);

    List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param);
}
