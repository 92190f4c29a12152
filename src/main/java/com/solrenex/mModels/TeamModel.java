/*
 * A mutable, serializable holder for a team member's STC name, image, number, validity dates and
 * member ID, filled through setters. No getters are shown, so readers in the same package use the
 * package-private fields.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class TeamModel implements Serializable {

    String stcName, stcImage, stcNo, startDate, endDate, teamMemberID;

    public void setStcName(String stcName) {
        this.stcName = stcName;
    }

    public void setStcImage(String stcImage) {
        this.stcImage = stcImage;
    }

    public void setStcNo(String stcNo) {
        this.stcNo = stcNo;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setTeamMemberID(String teamMemberID) {
        this.teamMemberID = teamMemberID;
    }
}
