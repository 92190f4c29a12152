/*
 * Holds a reviewer's contact record: contact ID, name, IDs for department, control room,
 * designation and work type, address, agency, the names of department, designation, control room
 * and work type, and an Issuer value. All thirteen are strings with plain getters and setters and
 * no constructor, so every field is null until set. The class implements Serializable.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class ReviewerModel implements Serializable {

    /**
     * Each ID field has a matching name field, such as DepartmentID with Department and
     * ControlRoomID with ControlRoom; the setters store them independently, so nothing here keeps
     * an ID and its name in step.
     */
    String ContactID,Name,DepartmentID,ControlRoomID,DesignationID,WorkTypeID,Address,
            Agency,Department,Designation,Issuer,ControlRoom,WorkType;

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDepartmentID() {
        return DepartmentID;
    }

    public void setDepartmentID(String departmentID) {
        DepartmentID = departmentID;
    }

    public String getControlRoomID() {
        return ControlRoomID;
    }

    public void setControlRoomID(String controlRoomID) {
        ControlRoomID = controlRoomID;
    }

    public String getDesignationID() {
        return DesignationID;
    }

    public void setDesignationID(String designationID) {
        DesignationID = designationID;
    }

    public String getWorkTypeID() {
        return WorkTypeID;
    }

    public void setWorkTypeID(String workTypeID) {
        WorkTypeID = workTypeID;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getAgency() {
        return Agency;
    }

    public void setAgency(String agency) {
        Agency = agency;
    }

    public String getDepartment() {
        return Department;
    }

    public void setDepartment(String department) {
        Department = department;
    }

    public String getDesignation() {
        return Designation;
    }

    public void setDesignation(String designation) {
        Designation = designation;
    }

    /**
     * Issuer is kept as a string like the rest, and this class gives it no meaning or check.
     */
    public String getIssuer() {
        return Issuer;
    }

    public void setIssuer(String issuer) {
        Issuer = issuer;
    }

    public String getControlRoom() {
        return ControlRoom;
    }

    public void setControlRoom(String controlRoom) {
        ControlRoom = controlRoom;
    }

    public String getWorkType() {
        return WorkType;
    }

    public void setWorkType(String workType) {
        WorkType = workType;
    }
}
