package com.solrenex.mModels;

import java.io.Serializable;

/**
 * A member of a permit's team, as the permit details list it. Serializable, because the list is
 * handed on as an Intent extra.
 */
public class Team implements Serializable {

    String permitId, stc_no, name, memberId, stc_image, startDate, endDate;

    public Team(String permitId, String stcNo, String memberName, String memberId, String stcImage, String startDate, String endDate) {
        this.permitId = permitId;
        this.stc_no = stcNo;
        this.name = memberName;
        this.memberId = memberId;
        this.stc_image = stcImage;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getStc_no() {
        return stc_no;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getStc_image() {
        return stc_image;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
