/*
 * Resolves the org id to store on a record. The three public methods share newOrgId, which keeps a
 * current org that is neither null nor 0. Otherwise it looks up the user through UserServiceHelper
 * and reads the department of the first Map entry in the user's entryentity. A department id of 0,
 * or one that cannot be read as a number, is returned as null, never as 0.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * The org a new or updated agent, process or library record belongs to: the record's current
 * org when it has one, otherwise the user's department (the first entry of the user's
 * "entryentity"), otherwise null.
 */
public class PermOrgsUtils {

    private static Log log = LogFactory.getLog(PermOrgsUtils.class);

    private PermOrgsUtils() {
    }

    public static Long agentNewOrgId(Long userId, Long currentOrg) {
        return newOrgId(userId, currentOrg);
    }

    public static Long processNewOrgId(Long userId, Long currentOrg) {
        return newOrgId(userId, currentOrg);
    }

    public static Long libraryNewOrgId(Long userId, Long currentOrg) {
        return newOrgId(userId, currentOrg);
    }

    private static Long newOrgId(Long userId, Long currentOrg) {
        if (currentOrg != null && currentOrg != 0L) {
            return currentOrg;
        }
        Long dptId = userDptId(userId);
        if (dptId == null) {
            log.info("用户没有所属部门，userId=" + userId);
        }
        return dptId;
    }

    private static Long userDptId(Long userId) {
        if (userId == null || userId == 0L) {
            return null;
        }
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        if (userInfoList == null || userInfoList.isEmpty() || userInfoList.get(0) == null) {
            return null;
        }
        // castList drops entries that are not Maps, so the first entry here is the first Map
        // entry.
        List<Map> entries = ObjectToMapListUtils.castList(userInfoList.get(0).get("entryentity"), Map.class);
        if (entries.isEmpty()) {
            return null;
        }
        Object dpt = entries.get(0).get("dpt");
        // The department may come as a loaded DynamicObject, whose id is read, or as a raw id
        // value.
        if (dpt instanceof DynamicObject) {
            return toLong(((DynamicObject) dpt).get("id"));
        }
        return toLong(dpt);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0L ? null : id;
        }
        try {
            // Other values, such as an id held as a string, are parsed from their text; anything
            // non-numeric gives null.
            long id = Long.parseLong(value.toString().trim());
            return id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
