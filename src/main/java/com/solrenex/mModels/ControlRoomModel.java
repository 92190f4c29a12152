/*
 * Holds a control room record as five strings: its ID, name, address, a mobile number and the
 * nearest CngPng station. It has no constructor arguments; fields are filled through the setters.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class ControlRoomModel implements Serializable {

    /**
     * Every field starts as an empty string, so a getter returns "" rather than null unless a
     * setter has stored null.
     */
    private String ControlRoomID="";
    private String ControlRoom="";
    private String Address="";
    private String EccMobileNo="";
    private String NearestCngPngStation="";

    public String getControlRoomID() {
        return ControlRoomID;
    }

    public void setControlRoomID(String controlRoomID) {
        ControlRoomID = controlRoomID;
    }

    public String getControlRoom() {
        return ControlRoom;
    }

    public void setControlRoom(String controlRoom) {
        ControlRoom = controlRoom;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getEccMobileNo() {
        return EccMobileNo;
    }

    public void setEccMobileNo(String eccMobileNo) {
        EccMobileNo = eccMobileNo;
    }

    public String getNearestCngPngStation() {
        return NearestCngPngStation;
    }

    public void setNearestCngPngStation(String nearestCngPngStation) {
        NearestCngPngStation = nearestCngPngStation;
    }
}
