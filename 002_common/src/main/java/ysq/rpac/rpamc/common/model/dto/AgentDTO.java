/*
 * Serializable value holder pairing a Long id with a String name; the two-argument constructor
 * fills both, while the no-argument one leaves them null for the setters to fill.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.io.Serializable;

public class AgentDTO implements Serializable {

    private Long agengtId;

    private String name;

    public AgentDTO(Long agengtId, String name) {
        this.agengtId = agengtId;
        this.name = name;
    }

    public AgentDTO() {
    }

    public Long getAgengtId() {
        return agengtId;
    }

    public void setAgengtId(Long agengtId) {
        this.agengtId = agengtId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
