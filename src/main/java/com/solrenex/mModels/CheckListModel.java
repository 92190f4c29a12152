/*
 * Carries one checklist item: its identifiers and title, the permit type, the requester's and
 * issuer's text answers, the issuer's approval status, photo fields, and the options offered for
 * the item. Options are held twice, as a map keyed by string and as a list. Reviewer answers are
 * held as a list of ReviewerResponseModel. No setter copies or cross-checks these collections, so
 * the caller keeps them consistent. It implements Serializable, as do CheckListOptionsModel and
 * ReviewerResponseModel, so a filled item serializes if the Map and List implementations it is
 * given do too.
 */
package com.solrenex.mModels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckListModel implements Serializable {

    /**
     * Options keyed by string; this map and optionsModels are separate fields and nothing here
     * keeps them in step.
     */
    private Map<String,CheckListOptionsModel> optionArr;
    /**
     * Starts as an empty string, while camera_value below has no default and starts as null.
     */
    private String option_id_value="";
    private String camera_value;

    private String PermitCheckListID=""; //prime key id of checklist
    /**
     * These string fields all default to "", so their getters return an empty string rather than
     * null until a setter stores something else, null included.
     */
    private String CCheckListID="";
    private String CCheckListTitle="";
    private String PermitType="";
    private String requesterResponse="";
    private String ISOptional="";
    private String IsPhotoOptional="";
    private String IssuerResponse="";
    private String ApprovalStatusByIssuer="";
    private String RequesterCameraPhoto="";
    /**
     * Primitive int, so it reads 0 until set; the getter boxes it to Integer.
     */
    private int CCheckListIDD;

    /**
     * Null until setReviewerResponse is called; the getter hands back the stored list itself, so
     * additions by a caller change this item.
     */
    private ArrayList<ReviewerResponseModel> ReviewerResponse;
    private List<CheckListOptionsModel> optionsModels;
    /**
     * Defaults to false, so a new item reads as unchecked.
     */
    private boolean haveChecked;

    public String getRequesterCameraPhoto() {
        return RequesterCameraPhoto;
    }

    public void setRequesterCameraPhoto(String requesterCameraPhoto) {
        RequesterCameraPhoto = requesterCameraPhoto;
    }

    public String getApprovalStatusByIssuer() {
        return ApprovalStatusByIssuer;
    }

    public void setApprovalStatusByIssuer(String approvalStatusByIssuer) {
        ApprovalStatusByIssuer = approvalStatusByIssuer;
    }

    public boolean isHaveChecked() {
        return haveChecked;
    }

    public void setHaveChecked(boolean haveChecked) {
        this.haveChecked = haveChecked;
    }

    public String getRequesterResponse() {
        return requesterResponse;
    }

    public void setRequesterResponse(String requesterResponse) {
        this.requesterResponse = requesterResponse;
    }

    public ArrayList<ReviewerResponseModel> getReviewerResponse() {
        return ReviewerResponse;
    }

    public void setReviewerResponse(ArrayList<ReviewerResponseModel> reviewerResponse) {
        ReviewerResponse = reviewerResponse;
    }

    public Map<String,CheckListOptionsModel> getOptionArr() {
        return optionArr;
    }

    public void setOptionArr(Map<String,CheckListOptionsModel> optionArr) {
        this.optionArr = optionArr;
    }

    public String getOption_id_value() {
        return option_id_value;
    }

    public void setOption_id_value(String option_id_value) {
        this.option_id_value = option_id_value;
    }

    public String getCamera_value() {
        return camera_value;
    }

    public void setCamera_value(String camera_value) {
        this.camera_value = camera_value;
    }

    /**
     * Always returns a non-null Integer because the backing field is a primitive int.
     */
    public Integer getCCheckListIDD() {
        return CCheckListIDD;
    }

    /**
     * Takes an Integer and unboxes it into an int field, so passing null throws
     * NullPointerException.
     */
    public void setCCheckListIDD(Integer CCheckListIDD) {
        this.CCheckListIDD = CCheckListIDD;
    }

    public String getCCheckListID() {
        return CCheckListID;
    }

    public void setCCheckListID(String CCheckListID) {
        this.CCheckListID = CCheckListID;
    }

    public String getCCheckListTitle() {
        return CCheckListTitle;
    }

    public void setCCheckListTitle(String CCheckListTitle) {
        this.CCheckListTitle = CCheckListTitle;
    }

    public String getPermitType() {
        return PermitType;
    }

    public void setPermitType(String permitType) {
        PermitType = permitType;
    }

    public String getISOptional() {
        return ISOptional;
    }

    public void setISOptional(String ISOptional) {
        this.ISOptional = ISOptional;
    }

    public String getIsPhotoOptional() {
        return IsPhotoOptional;
    }

    public void setIsPhotoOptional(String isPhotoOptional) {
        IsPhotoOptional = isPhotoOptional;
    }

    public String getIssuerResponse() {
        return IssuerResponse;
    }

    public void setIssuerResponse(String issuerResponse) {
        IssuerResponse = issuerResponse;
    }

    public String getPermitCheckListID() {
        return PermitCheckListID;
    }

    public void setPermitCheckListID(String permitCheckListID) {
        PermitCheckListID = permitCheckListID;
    }

    public List<CheckListOptionsModel> getOptionsModels() {
        return optionsModels;
    }

    public void setOptionsModels(List<CheckListOptionsModel> optionsModels) {
        this.optionsModels = optionsModels;
    }
}
