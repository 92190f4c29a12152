/*
 * Records one log entry: permit status, name, remarks, date and time, role type, photo and
 * response ID, all strings given to the constructor. Only role type, photo and response ID have
 * setters; outside the package the other four can only be read after construction. It implements
 * Serializable.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class LogModel implements Serializable {


    String permit_status,name,remarks,date_time,RoleType,Photo,ResponseID;

    /**
     * The date and time arrive as a finished string, so no parsing, ordering or time-zone handling
     * happens here.
     */
    public LogModel(String permit_status, String name, String remarks, String date_time,String RoleType,String photo,String responseID) {
        this.permit_status = permit_status;
        this.name = name;
        this.remarks = remarks;
        this.date_time = date_time;
        this.RoleType=RoleType;
        Photo = photo;
        ResponseID = responseID;
    }

    public String getRoleType() {
        return RoleType;
    }

    public void setRoleType(String roleType) {
        this.RoleType = roleType;
    }

    public String getPermit_status() {
        return permit_status;
    }

    public String getName() {
        return name;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getDate_time() {
        return date_time;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public String getResponseID() {
        return ResponseID;
    }

    public void setResponseID(String responseID) {
        ResponseID = responseID;
    }
}
