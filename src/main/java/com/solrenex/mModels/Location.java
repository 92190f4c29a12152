/*
 * Describes a site by ID, name, address, latitude and longitude, work type ID and control room ID,
 * all kept as strings. The constructor fills every field and the setters replace them one at a
 * time.
 */
package com.solrenex.mModels;

public class Location {
    /**
     * Lat and Lng are strings, so no parsing or range check happens here; a caller that needs
     * numbers must parse them and deal with malformed or empty text.
     */
    String LocationID,Location,LocationAddress,Lat,Lng,WorkTypeID,ControlRoomID;

    /**
     * Takes seven string parameters in a fixed order; swapping lat and lng, or the two IDs, still
     * compiles and silently stores the wrong values.
     */
    public Location(String locationID, String location, String locationAddress, String lat, String lng, String workTypeID, String controlRoomID) {
        LocationID = locationID;
        Location = location;
        LocationAddress = locationAddress;
        Lat = lat;
        Lng = lng;
        WorkTypeID = workTypeID;
        ControlRoomID = controlRoomID;
    }

    public String getLocationID() {
        return LocationID;
    }

    public void setLocationID(String locationID) {
        LocationID = locationID;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getLocationAddress() {
        return LocationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        LocationAddress = locationAddress;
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
}
