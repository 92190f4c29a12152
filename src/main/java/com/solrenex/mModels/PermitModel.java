/*
 * Holds one permit as a row of list data: ID, requester name, location, control room, work type
 * and vendor name, plus a filter string. The two constructors differ only in the filter. The
 * six-argument one leaves filter at its empty-string default.
 */
package com.solrenex.mModels;

public class PermitModel {

    String permit_id,requester_name,location,control_room,work_type,vendor_name;
    String filter="";

    public PermitModel(String permit_id, String requester_name, String location, String control_room,String work_type, String vendor_name) {
        this.permit_id = permit_id;
        this.requester_name = requester_name;
        this.location = location;
        this.control_room=control_room;
        this.work_type=work_type;
        this.vendor_name=vendor_name;
    }

    /**
     * Same as the six-argument constructor but also sets filter, replacing the empty default;
     * passing null here makes getFilter return null.
     */
    public PermitModel(String permit_id, String requester_name, String location, String control_room,String work_type, String vendor_name,String filter) {
        this.permit_id = permit_id;
        this.requester_name = requester_name;
        this.location = location;
        this.control_room=control_room;
        this.work_type=work_type;
        this.vendor_name=vendor_name;
        this.filter=filter;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    public String getControl_room() {
        return control_room;
    }

    public String getWork_type() {
        return work_type;
    }

    public String getPermit_id() {
        return permit_id;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * This getter is camel case while the field is requester_name; the other getters follow the
     * field names.
     */
    public String getRequesterName() {
        return requester_name;
    }

    public String getLocation() {
        return location;
    }
}
