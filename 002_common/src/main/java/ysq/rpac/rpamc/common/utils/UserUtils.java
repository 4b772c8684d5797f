/*
 * Thin wrappers over the request context and the platform user and organisation services. They
 * read the current user and organisation, look up user and organisation names by id, and list
 * subordinate organisations.
 */
package ysq.rpac.rpamc.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UserUtils {

    /**
     * 获取当前用户id
     */
    public static long getCurrUserId() {
        RequestContext requestContext = RequestContext.get();
        return requestContext.getCurrUserId();
    }

    /**
     * 获取当前用户名称
     */
    public static String getCurrUserName() {
        RequestContext requestContext = RequestContext.get();
        return requestContext.getUserName();
    }

    /**
     * 获取用户名称
     */
    public static String getUserName(Long userId) {
        String userName = "";
        // A null or 0 id returns an empty string without calling the user service.
        if (userId == null || new Long(0L).equals(userId)) {
            return userName;
        }

        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);

        // Only the "name" of the first returned record is used.
        userName = userInfoList.get(0).get("name").toString();
        return userName;
    }


    /**
     * 获取当前组织ID
     */
    public static Long getDptId() {
        RequestContext rc = RequestContext.get();
        Long orgId = rc.getOrgId();
        return orgId;
    }

    /**
     * 根据组织id获取组织名称
     */
    public static String getDptNameById(Long orgId) {
        ArrayList<String> propertys = new ArrayList<>();
        propertys.add("name");
        Map<String, Object> orgInfoMap = OrgUnitServiceHelper.getOrgProperty(orgId, propertys);
        // An empty property map yields null rather than a name.
        if (orgInfoMap.isEmpty()) {
            return null;
        }
        return orgInfoMap.get("name").toString();
    }

    /**
     * 获取指定组织的所有下级组织的id
     */
    public static List<Long> getChildOrg(long orgId){
        List<Long> orgIds = new ArrayList<>();
        // The organisation id is wrapped in a one-element list because the service takes a list of
        // ids.
        orgIds.add(orgId);
        List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        return childIds;
    }
}
