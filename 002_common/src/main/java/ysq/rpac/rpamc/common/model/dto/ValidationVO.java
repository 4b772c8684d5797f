/*
 * Serializable result holder with a licence flag, a list of AgentDTO entries and a single flag,
 * each set through its constructor or setters.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class ValidationVO implements Serializable {
    private Boolean hasLic;
    /**
     * Empty after the no-argument constructor; the two-argument constructor and setAgentList store
     * the given list reference, which may be null, and the getter returns that same list.
     */
    private ArrayList<AgentDTO> agentList = new ArrayList<>();
    private Boolean single;

    public ValidationVO(Boolean hasLic, ArrayList<AgentDTO> agentList) {
        this.hasLic = hasLic;
        this.agentList = agentList;
    }

    public ValidationVO() {
    }

    public Boolean getSingle() {
        return single;
    }

    public void setSingle(Boolean single) {
        this.single = single;
    }

    public Boolean getHasLic() {
        return hasLic;
    }

    public void setHasLic(Boolean hasLic) {
        this.hasLic = hasLic;
    }

    public ArrayList<AgentDTO> getAgentList() {
        return agentList;
    }

    public void setAgentList(ArrayList<AgentDTO> agentList) {
        this.agentList = agentList;
    }
}
