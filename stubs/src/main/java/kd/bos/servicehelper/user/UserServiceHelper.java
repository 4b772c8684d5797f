// Stand-in for the host platform: users, kept as bos_user entities (department rows in the
// entry "entryentity", each with a "dpt" reference to bos_org).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.EntityStore;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = EntityStore.loadById("bos_user", id, null);
            if (user == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(user.properties());
            user.getDataEntityType().getTexts().forEach(text -> map.putIfAbsent(text, ""));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> entry = new HashMap<>(row.properties());
                entry.put("dpt", row.getDynamicObject("dpt"));
                entries.add(entry);
            }
            map.put("entryentity", entries);
            out.add(map);
        }
        return out;
    }
}
