package ysq.rpac.rpamc.common.status.agent.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A robot status change waiting to be written to ysq_rpa_agent, with the number of attempts made.
 * The JSON keys are the property names.
 */
public class AgentChangeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long agentId;
    private Date lastHeartTime;
    private String dataStatus;
    /**
     * Attempts made so far. AgentChangeTask counts one before each write, so it is 0 until the
     * first attempt. It is stored in the queued JSON, so the count carries over when the change is
     * queued again.
     */
    private int failedTimes;

    public AgentChangeBean() {
    }

    /**
     * failedTimes starts at 0 here.
     */
    public AgentChangeBean(Long agentId, Date lastHeartTime, String dataStatus) {
        this.agentId = agentId;
        this.lastHeartTime = lastHeartTime;
        this.dataStatus = dataStatus;
    }

    /**
     * Counts one more attempt.
     */
    public void addFailedTimes() {
        failedTimes++;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Date getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(Date lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public int getFailedTimes() {
        return failedTimes;
    }

    public void setFailedTimes(int failedTimes) {
        this.failedTimes = failedTimes;
    }
}
