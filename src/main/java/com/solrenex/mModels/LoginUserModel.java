/*
 * Holds the profile of the signed-in user: contact, department and designation details, control
 * room, work type, employee details, dates, a photo and a password, all as strings. There is no
 * constructor, so every field is null until its setter runs. The fields are declared in several
 * places among the methods, and field names and accessor names do not always match.
 */
package com.solrenex.mModels;

public class LoginUserModel {

    /**
     * These are package-private fields, set through the setters below or by code in the same
     * package; Parent and ParentID are separate values, each with its own setter.
     */
    String ContactID,ContactName,Designation,MobileNo,EmailID,DepartmentID,Address,DepartmentName,
    Parent,DesignationID,ParentID,ControlRoomID,ControlRoom,WorkTypeID,FatherName,EmployeeType,StcNo,CNGStation,WorkType,BloodGroup;

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * These fields are declared after the methods that use them; Java allows this for fields, so
     * the order has no effect on behaviour.
     */
    String startDate,endDate,photo;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    /**
     * Reads the StcNo field, but the accessor pair is spelled STCNo, so reflection that maps by
     * accessor name sees STCNo while mapping by field name sees StcNo.
     */
    public String getSTCNo() {
        return StcNo;
    }

    public void setSTCNo(String STCNo) {
        StcNo = STCNo;
    }

    /**
     * Date is separate from startDate and endDate; each has its own setter and none is derived
     * from another.
     */
    String Date;

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    /**
     * Returns the stored password string exactly as it was set; this class does no hashing or
     * masking.
     */
    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    String Password;

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getDesignationID() {
        return DesignationID;
    }

    public void setDesignationID(String designationID) {
        DesignationID = designationID;
    }

    public String getMobileNo() {
        return MobileNo;
    }

    public void setMobileNo(String mobileNo) {
        MobileNo = mobileNo;
    }

    public String getEmailID() {
        return EmailID;
    }

    public void setEmailID(String emailID) {
        EmailID = emailID;
    }

    public String getDepartmentID() {
        return DepartmentID;
    }

    public void setDepartmentID(String departmentID) {
        DepartmentID = departmentID;
    }

    /**
     * UserTypeID and UserType are independent fields; setting one does not update the other.
     */
    String UserTypeID;

    public String getUserTypeID() {
        return UserTypeID;
    }

    public void setUserTypeID(String userTypeID) {
        UserTypeID = userTypeID;
    }

    String UserType;

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getDepartmentName() {
        return DepartmentName;
    }

    public void setDepartmentName(String departmentName) {
        DepartmentName = departmentName;
    }

    public String getParent() {
        return Parent;
    }

    public void setParent(String parent) {
        Parent = parent;
    }

    public String getDesignation() {
        return Designation;
    }

    public void setDesignation(String designation) {
        Designation = designation;
    }

    public String getParentID() {
        return ParentID;
    }

    public void setParentID(String parentID) {
        ParentID = parentID;
    }

    public String getControlRoomID() {
        return ControlRoomID;
    }

    public void setControlRoomID(String controlRoomID) {
        ControlRoomID = controlRoomID;
    }

    public String getWorkTypeID() {
        return WorkTypeID;
    }

    public void setWorkTypeID(String workTypeID) {
        WorkTypeID = workTypeID;
    }

    public String getFatherName() {
        return FatherName;
    }

    public void setFatherName(String fatherName) {
        FatherName = fatherName;
    }

    public String getEmployeeType() {
        return EmployeeType;
    }

    public void setEmployeeType(String employeeType) {
        EmployeeType = employeeType;
    }

    /**
     * RoleType can be set but this class has no getter for it, so only code in the same package
     * can read the field.
     */
    public void setRoleType(String roleType) {
        RoleType = roleType;
    }

    String RoleType;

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

    public String getBloodGroup() {
        return BloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        BloodGroup = bloodGroup;
    }

    /**
     * The field and the parameter share the name CNGStation, so the assignment needs this.; the
     * other setters avoid that because their fields are capitalised and their parameters are not.
     */
    public String getCNGStation() {
        return CNGStation;
    }

    public void setCNGStation(String CNGStation) {
        this.CNGStation = CNGStation;
    }

}
