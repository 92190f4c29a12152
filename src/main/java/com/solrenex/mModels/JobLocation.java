/*
 * Holds a job's ID, description, permit type and work type ID as strings, all set by the
 * constructor and changeable later through setters.
 */
package com.solrenex.mModels;

public class JobLocation {

    String JobID,JobDescription,PermitType,worktypeid;

    /**
     * The argument order is ID, description, permit type, then work type ID; all four are strings,
     * so swapped arguments still compile.
     */
    public JobLocation(String jobID, String jobDescription, String permitType, String worktypeid) {
        JobID = jobID;
        JobDescription = jobDescription;
        PermitType = permitType;
        this.worktypeid = worktypeid;
    }

    public String getWorktypeid() {
        return worktypeid;
    }

    public void setWorktypeid(String worktypeid) {
        this.worktypeid = worktypeid;
    }

    public String getJobID() {
        return JobID;
    }

    public void setJobID(String jobID) {
        JobID = jobID;
    }

    public String getJobDescription() {
        return JobDescription;
    }

    public void setJobDescription(String jobDescription) {
        JobDescription = jobDescription;
    }

    public String getPermitType() {
        return PermitType;
    }

    public void setPermitType(String permitType) {
        PermitType = permitType;
    }
}
