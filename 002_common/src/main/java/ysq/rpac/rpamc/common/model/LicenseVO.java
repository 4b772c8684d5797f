/*
 * Holds five license counts as nullable Integers with plain accessors, and no totals or checks.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * 各类许可的数量。
 */
public class LicenseVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null means the count was not set, which differs from 0; unboxing a null count, as in
     * getRobots() > 0, throws NullPointerException.
     */
    private Integer assistants;
    private Integer robots;
    private Integer studios;
    private Integer csRobot;
    private Integer stdApps;

    public LicenseVO() {
    }

    public Integer getAssistants() {
        return assistants;
    }

    public void setAssistants(Integer assistants) {
        this.assistants = assistants;
    }

    public Integer getRobots() {
        return robots;
    }

    public void setRobots(Integer robots) {
        this.robots = robots;
    }

    public Integer getStudios() {
        return studios;
    }

    public void setStudios(Integer studios) {
        this.studios = studios;
    }

    public Integer getCsRobot() {
        return csRobot;
    }

    public void setCsRobot(Integer csRobot) {
        this.csRobot = csRobot;
    }

    public Integer getStdApps() {
        return stdApps;
    }

    public void setStdApps(Integer stdApps) {
        this.stdApps = stdApps;
    }
}
