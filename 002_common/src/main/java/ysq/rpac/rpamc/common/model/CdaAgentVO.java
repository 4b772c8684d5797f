package ysq.rpac.rpamc.common.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A robot or designer agent (entity ysq_rpa_agent) as kept in the token cache. The JSON keys are
 * the property names.
 */
public class CdaAgentVO extends BaseVO {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "ysq_rpa_agent";

    private Long fid;
    /**
     * The org id, taken from a nested org object or from a flat id.
     */
    private Long orgFid;
    /**
     * The number as stored in ysq_agent_no.
     */
    private String agentNo;
    /**
     * The number wrapped in dashes ("-" + agentNo + "-"), the form used in the robot tags of jobs
     * (ysq_curr_robot_no, execRobotsNo) and as the robot key of the job queues.
     */
    private String extendAgentNo;
    private String agentType;
    private String agentAlias;
    private String agentUncode;
    /**
     * Read by fromDynamicObject but never written by buildDynamicObject or put in the map from
     * mapFromDynamicObject.
     */
    private String commToken;
    private String dataStatus;
    private Date lastHeartTime;
    /**
     * "yes" or "no".
     */
    private String isManager;

    public CdaAgentVO() {
    }

    public CdaAgentVO fromDynamicObject(DynamicObject agent) {
        // A null row leaves every field as it was. Otherwise every field is reassigned, so a null
        // column value clears the field.
        if (null == agent) {
            return this;
        }
        setFid(toLong(agent.get("id")));
        setOrgFid(getOrgId(agent));
        // Goes through setAgentNo so extendAgentNo is refreshed with it; assigning the field
        // directly would leave the wrapped form of the previous number.
        setAgentNo(toStr(agent.get("ysq_agent_no")));
        setAgentType(toStr(agent.get("ysq_agent_type")));
        setAgentAlias(toStr(agent.get("ysq_agent_alias")));
        setAgentUncode(toStr(agent.get("ysq_agent_uncode")));
        setCommToken(toStr(agent.get("ysq_comm_token")));
        setDataStatus(toStr(agent.get("ysq_data_status")));
        // toDate takes only a Date or epoch milliseconds; a heartbeat stored as text comes out
        // null.
        setLastHeartTime(toDate(agent.get("ysq_last_heart_time")));
        setIsManager(toStr(agent.get("ysq_is_manager")));
        return this;
    }

    /**
     * The agent as a map keyed like {@link RpaRobotVO}. The token is left out: the list goes to
     * callers outside the robot.
     */
    public Map<String, Object> mapFromDynamicObject(DynamicObject agent) {
        Map<String, Object> map = new HashMap<>();
        // A null row gives an empty map, never null.
        if (null == agent) {
            return map;
        }
        // Only id and org are converted; the other values go out as the row holds them, so the
        // heartbeat keeps whatever type the row has.
        map.put(RpaRobotVO.id, toLong(agent.get("id")));
        map.put(RpaRobotVO.agentNo, agent.get("ysq_agent_no"));
        map.put(RpaRobotVO.agentDcode, agent.get("ysq_agent_dcode"));
        map.put(RpaRobotVO.agentUncode, agent.get("ysq_agent_uncode"));
        map.put(RpaRobotVO.agentIp, agent.get("ysq_agent_ip"));
        map.put(RpaRobotVO.agentAlias, agent.get("ysq_agent_alias"));
        map.put(RpaRobotVO.agentUser, agent.get("ysq_user_name"));
        map.put(RpaRobotVO.agentDomain, agent.get("ysq_user_domain"));
        map.put(RpaRobotVO.agentName, agent.get("ysq_agent_name"));
        map.put(RpaRobotVO.agentType, agent.get("ysq_agent_type"));
        map.put(RpaRobotVO.orgId, getOrgId(agent));
        map.put(RpaRobotVO.rpaUserName, agent.get("ysq_rpa_user_name"));
        map.put(RpaRobotVO.agentOs, agent.get("ysq_agent_os"));
        map.put(RpaRobotVO.agentVersion, agent.get("ysq_agent_version"));
        map.put(RpaRobotVO.lastHeartTime, agent.get("ysq_last_heart_time"));
        map.put(RpaRobotVO.description, agent.get("ysq_description"));
        map.put(RpaRobotVO.dataStatus, agent.get("ysq_data_status"));
        map.put(RpaRobotVO.status, agent.get("ysq_status"));
        map.put(RpaRobotVO.isManager, agent.get("ysq_is_manager"));
        map.put(RpaRobotVO.winStatus, agent.get("ysq_win_status"));
        map.put(RpaRobotVO.underManagerment, agent.get("ysq_under_managerment"));
        return map;
    }

    /**
     * A ysq_rpa_agent object holding the id and the values callers change on the cached agent
     * (alias, data status, last heartbeat), for SaveServiceHelper.update. Null values are left
     * unset so the update keeps the stored ones.
     */
    public DynamicObject buildDynamicObject() {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // An object built without fid has no id to match a stored row by.
        if (null != fid) {
            agent.set("id", fid);
        }
        if (null != agentAlias) {
            agent.set("ysq_agent_alias", agentAlias);
        }
        if (null != dataStatus) {
            agent.set("ysq_data_status", dataStatus);
        }
        if (null != lastHeartTime) {
            agent.set("ysq_last_heart_time", lastHeartTime);
        }
        return agent;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getOrgFid() {
        return orgFid;
    }

    public void setOrgFid(Long orgFid) {
        this.orgFid = orgFid;
    }

    public String getAgentNo() {
        return agentNo;
    }

    /**
     * Also sets extendAgentNo to the dash-wrapped number.
     */
    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
        // The dashes mark where a number ends, so in a string search "-1-" does not match inside
        // "-12-". Example: "12" gives "-12-"; null gives null.
        this.extendAgentNo = null == agentNo ? null : "-" + agentNo + "-";
    }

    public String getExtendAgentNo() {
        return extendAgentNo;
    }

    /**
     * Sets the wrapped form alone; a later setAgentNo overwrites it.
     */
    public void setExtendAgentNo(String extendAgentNo) {
        this.extendAgentNo = extendAgentNo;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getAgentUncode() {
        return agentUncode;
    }

    public void setAgentUncode(String agentUncode) {
        this.agentUncode = agentUncode;
    }

    public String getCommToken() {
        return commToken;
    }

    public void setCommToken(String commToken) {
        this.commToken = commToken;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Date getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(Date lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public String getIsManager() {
        return isManager;
    }

    public void setIsManager(String isManager) {
        this.isManager = isManager;
    }
}
