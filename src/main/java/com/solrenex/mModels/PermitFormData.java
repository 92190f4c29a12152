/*
 * Collects the values of a permit request form: permit type, work type, control room, department,
 * location, nearest CngPng station and its ID, hospital mobile number, expiry, job description,
 * start and end time, StcNo, coordinates, comments and the team members. It implements
 * Serializable, so a filled form can be passed on whole; teamModels serializes only if TeamModel
 * does. Only Location starts as an empty string, and every other field is null until set.
 */
package com.solrenex.mModels;

import java.io.Serializable;
import java.util.TreeMap;

public class PermitFormData implements Serializable {

    private String PermitType;
    private String WorkTypeID;
    private String ControlRoomID;
    private String DepartmentID;
    private String Location="";
    private String NearestCngPng;
    /**
     * NearestCngPng and NearestCngPngID are stored separately, and nothing here keeps the name and
     * the ID in step.
     */
    private String NearestCngPngID;
    private String NearestHospitalMobNo;
    /**
     * ExpireIn is a string, so its unit and format are set by whatever code fills and reads it.
     */
    private String ExpireIn;
    private String JobDescription;
    /**
     * StartDateTime and EndDateTime are plain strings, with no check that start comes before end.
     */
    private String StartDateTime,StcNo;
    private String EndDateTime;
    /**
     * Team members keyed by string and kept in ascending key order by the TreeMap; keys compare as
     * text, so "10" sorts before "2". This field is package-private, unlike the others.
     */
    TreeMap<String, TeamModel> teamModels;
    /**
     * Coordinates are kept as text, as in Location, and are not parsed here.
     */
    private String Lat,Lng,comments;

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getStartDateTime() {
        return StartDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        StartDateTime = startDateTime;
    }

    /**
     * Returns the map itself, so changes made by the caller change this form's team.
     */
    public TreeMap<String, TeamModel> getTeamModels() {
        return teamModels;
    }

    public void setTeamModels(TreeMap<String, TeamModel> teamModels) {
        this.teamModels = teamModels;
    }

    public String getPermitType() {
        return PermitType;
    }

    public void setPermitType(String permitType) {
        PermitType = permitType;
    }

    public String getWorkTypeID() {
        return WorkTypeID;
    }

    public void setWorkTypeID(String workTypeID) {
        WorkTypeID = workTypeID;
    }

    public String getControlRoomID() {
        return ControlRoomID;
    }

    public void setControlRoomID(String controlRoomID) {
        ControlRoomID = controlRoomID;
    }

    public String getDepartmentID() {
        return DepartmentID;
    }

    public void setDepartmentID(String departmentID) {
        DepartmentID = departmentID;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getExpireIn() {
        return ExpireIn;
    }

    public void setExpireIn(String expireIn) {
        ExpireIn = expireIn;
    }

    public String getJobDescription() {
        return JobDescription;
    }

    public void setJobDescription(String jobDescription) {
        JobDescription = jobDescription;
    }

    public String getStcNo() {
        return StcNo;
    }

    public void setStcNo(String stcNo) {
        StcNo = stcNo;
    }

    public String getEndDateTime() {
        return EndDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        EndDateTime = endDateTime;
    }

    public String getNearestCngPng() {
        return NearestCngPng;
    }

    public void setNearestCngPng(String nearestCngPng) {
        NearestCngPng = nearestCngPng;
    }

    public String getNearestCngPngID() {
        return NearestCngPngID;
    }

    public void setNearestCngPngID(String nearestCngPngID) {
        NearestCngPngID = nearestCngPngID;
    }

    public String getNearestHospitalMobNo() {
        return NearestHospitalMobNo;
    }

    public void setNearestHospitalMobNo(String nearestHospitalMobNo) {
        NearestHospitalMobNo = nearestHospitalMobNo;
    }

    public String getLat() {
        return Lat;
    }

    public void setLat(String lat) {
        Lat = lat;
    }

    public String getLng() {
        return Lng;
    }

    public void setLng(String lng) {
        Lng = lng;
    }
}
