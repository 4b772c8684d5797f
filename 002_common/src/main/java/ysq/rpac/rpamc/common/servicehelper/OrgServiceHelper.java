/*
 * Returns the subordinate organizations of one organization through the platform's org lookup.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织相关方法
 */
public class OrgServiceHelper {

    public static List<Long> getChildOrg(long orgId){
        //① 构建待查询的组织列表
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        //② 获取所有下级组织
        List<Long> childIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, true);
        return childIds;
    }

}
