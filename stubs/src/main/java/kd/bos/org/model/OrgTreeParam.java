// Stand-in for the host platform: which part of the org tree to read.
package kd.bos.org.model;

public class OrgTreeParam {
    private Long id;
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
