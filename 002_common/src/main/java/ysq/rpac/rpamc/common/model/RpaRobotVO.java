/*
 * Holds only static constants for robot records. There is a serialVersionUID value, a few status
 * values, and a long list of field-name strings, each equal to its own constant name. Code can
 * therefore refer to robot attributes through these constants rather than through string literals.
 * The class has no instance fields or methods.
 */
package ysq.rpac.rpamc.common.model;

public class RpaRobotVO {


    public static final long serialVersionUID = 4475413950079158463L;
    public static final String DATA_STATUS_ALL= "all";
    public static final String IS_AGENT_YES = "yes";
    /**
     * Unlike the name constants below, DATA_STATUS_ALL, IS_AGENT_YES and IS_MANAGER_STATUS are
     * values. IS_MANAGER_STATUS is a boxed Integer, so compare it with equals, since == compares
     * references.
     */
    public static final Integer IS_MANAGER_STATUS = 1;

    /**
     * Every constant from here on has a string spelled exactly like its own name; for example,
     * agentNo holds "agentNo". Renaming a constant does not change its string, and editing a
     * string breaks any match made by value, so new entries should follow the same pattern.
     */
    public static final String id = "id";
    public static final String agentNo = "agentNo";
    public static final String bindType = "bindType";
    public static final String agentDcode = "agentDcode";
    public static final String agentUncode = "agentUncode";
    public static final String agentIp  = "agentIp";
    public static final String queryName = "queryName";
    public static final String agentAlias = "agentAlias";
    public static final String agentUser = "agentUser";
    public static final String agentDomain = "agentDomain";
    public static final String agentName = "agentName";
    public static final String agentType = "agentType";
    public static final String orgId = "orgId";
    public static final String orgCode = "orgCode";
    public static final String curOrgName = "curOrgName";
    public static final String isAgent = "isAgent";
    public static final String rpaUserName = "rpaUserName";
    public static final String agentOs = "agentOs";
    public static final String agentVersion = "agentVersion";
    public static final String desktopType = "desktopType";
    public static final String lastHeartTime = "lastHeartTime";
    public static final String description = "description";
    public static final String nextAction = "nextAction";
    public static final String dataStatus = "dataStatus";
    public static final String licenseStatus = "licenseStatus";
    public static final String status = "status";
    public static final String rdpPort = "rdpPort";
    public static final String isManager = "isManager";
    public static final String commToken  = "commToken";
    public static final String licSn  = "licSn";
    public static final String licStatus  = "licStatus";
    public static final String listType  = "listType";
    public static final String licDateExpiry  = "licDateExpiry";



    public static final String hastLic = "hastLic";
    public static final String isUserOrg = "isUserOrg";
    public static final String clientType = "clientType";
    public static final String winStatus = "winStatus";
    /**
     * 是否受RPA托管   0未受托管、1脚本器未托管、2 脚本器已托管
     */
    public static final String underManagerment  = "underManagerment";
    public static final String conFailedMsg = "conFailedMsg";
    public static final String conStatus = "conStatus";
    public static final String conClientTime = "conClientTime";
    public static final String hkId = "hkId";


    public static final String canUseApp = "canUseApp";
    public static final String canUseRobot = "canUseRobot";



}
