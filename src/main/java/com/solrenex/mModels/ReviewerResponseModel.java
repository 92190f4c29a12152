/*
 * Records one reviewer's answer on a checklist item: approval status and time, remarks, role type,
 * reviewer and photo, all strings with no defaults. CheckListModel keeps a list of these, and the
 * class implements Serializable so that list can be serialized with it.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class ReviewerResponseModel implements Serializable {
    private String ApprovalStatus,ApprovalTime,CLRemarks,RoleType;
    private String ReviewedBy,Photo;

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public String getApprovalStatus() {
        return ApprovalStatus;
    }

    public void setApprovalStatus(String approvalStatus) {
        ApprovalStatus = approvalStatus;
    }

    public String getReviewedBy() {
        return ReviewedBy;
    }

    public void setReviewedBy(String reviewedBy) {
        ReviewedBy = reviewedBy;
    }

    /**
     * ApprovalTime is stored as given text, so no time parsing or ordering of responses happens
     * here.
     */
    public String getApprovalTime() {
        return ApprovalTime;
    }

    public void setApprovalTime(String approvalTime) {
        ApprovalTime = approvalTime;
    }

    public String getCLRemarks() {
        return CLRemarks;
    }

    public void setCLRemarks(String CLRemarks) {
        this.CLRemarks = CLRemarks;
    }

    public String getRoleType() {
        return RoleType;
    }

    public void setRoleType(String roleType) {
        RoleType = roleType;
    }
}
