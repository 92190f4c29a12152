/*
 * Keeps the app's session and lookup data in the default SharedPreferences, behind one shared
 * instance. Plain values sit under fixed string keys, and the readers return "" (or "0", or false)
 * when a key is absent. Lists and maps are turned into JSON with Gson and rebuilt with a TypeToken
 * on read. The login record is spread over one key per field, so setLoginUserModel,
 * getLoginUserModel and single-field setters such as setEmailID or setControlRoom all touch the
 * same entries. getInstance must run before any other method, because every reader goes through
 * the static instance's prefs.
 */
package com.solrenex.mUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mModels.Location;
import com.solrenex.mModels.LoginUserModel;
import com.solrenex.mModels.TeamModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Holds no per-caller state: every caller gets the same object and reads and writes the same
 * preference file.
 */
public class PreferenceUtil {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static PreferenceUtil instance;
    private SharedPreferences prefs;

    /**
     * Only the Context from the first getInstance call is kept; getEditor uses it to reload prefs
     * when they are null.
     */
    private Context appContext;

    /**
     * Stored key names; a constant's name need not match its text, for example CheckList stores
     * under "CheckLList".
     */
    private static final String Userid = "Userid";
    private static final String DeviceID = "DeviceID";
    private static final String LocList = "LocList";
    private static final String TeamList = "TeamList";
    private static final String CheckList = "CheckLList";
    private static final String LoginUserModel = "LoginUserModel";
    private static final String PermitFormData = "PermitFormData";
    private static final String Domain="Domain";
    private static final String LocationList="LocationList";
    private static final String ControlRoom="ControlRoom";
    private static final String DepartmentID="DepartmentID";

    /**
     * The prefs check is separate from the creation check, so a null prefs on an existing instance
     * is reloaded from the context passed in now.
     */
    public static PreferenceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtil();
            instance.appContext = context;
        }
        if (instance.prefs == null) {
            instance.prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public TreeMap<Integer, CheckListInfoModel> getCheckList(){
        Gson gson = new Gson();
        // A missing key yields null here, and Gson returns null for a null string, so callers get
        // null rather than an empty map until setCheckList has run.
        String response = instance.prefs.getString(CheckList, null);
        // The anonymous TypeToken subclass keeps the generic arguments that erasure would drop, so
        // Gson turns the JSON object keys, which are strings, back into Integer keys; an entry
        // with key 3 is stored as "3" and read back as 3.
        Type collectionType =new TypeToken<TreeMap<Integer, CheckListInfoModel>>() {}.getType();
        TreeMap<Integer, CheckListInfoModel> map = gson.fromJson(response, collectionType);
        return map;
    }
    public void setCheckList(TreeMap<Integer, CheckListInfoModel> objectModelList) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CheckList, poJsonList);
        // apply updates memory at once and writes to disk in the background, whereas commit, used
        // by most setters here, writes synchronously; its boolean result is ignored everywhere.
        editor.apply();
    }
    public RequestParams getRequestParams(){
        Gson gson = new Gson();
        String response = instance.prefs.getString(PermitFormData, null);
        // Gson rebuilds the RequestParams from the JSON of its fields written by
        // setPermitFormData, or returns null if nothing was stored.
        RequestParams params = gson.fromJson(response, RequestParams.class);
        return params;
    }

    /**
     * Same null-when-absent rule as getCheckList; the control-room name and id lists below follow
     * the same pattern under their own keys.
     */
    public ArrayList<String> getRoleTypeArray(){
        Gson gson = new Gson();
        String response = instance.prefs.getString("RoleTypeArray", null);
        Type collectionType =new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> list = gson.fromJson(response, collectionType);
        return list;
    }
    public void setRoleTypeArray(ArrayList<String> objectModelList) {
        Gson gson = new Gson();
        // A null list is written as the text "null", which Gson reads back as null.
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("RoleTypeArray", poJsonList);
        editor.commit();
    }

    public ArrayList<String> getControlRoomArray(){
        Gson gson = new Gson();
        String response = instance.prefs.getString("ControlRoomArray", null);
        Type collectionType =new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> list = gson.fromJson(response, collectionType);
        return list;
    }
    public void setControlRoomArray(ArrayList<String> objectModelList) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ControlRoomArray", poJsonList);
        editor.commit();
    }

    public ArrayList<String> getControlRoomIdArray(){
        Gson gson = new Gson();
        String response = instance.prefs.getString("ControlRoomIdArray", null);
        Type collectionType =new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> list = gson.fromJson(response, collectionType);
        return list;
    }
    public void setControlRoomIdArray(ArrayList<String> objectModelList) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ControlRoomIdArray", poJsonList);
        editor.commit();
    }

    /**
     * Reloads prefs from the first context when they are null before opening an editor; every
     * setter goes through here, so writes and reads share one SharedPreferences object.
     */
    public SharedPreferences.Editor getEditor() {
        if (prefs == null) {
            instance.prefs = PreferenceManager
                    .getDefaultSharedPreferences(appContext);
        }
        return prefs.edit();
    }

    public boolean isLoggedIn()
    {
        // False until setLoggedIn(true) has been stored.
        return instance.prefs.getBoolean("PREF_LOGGED_IN", false);
    }

    public void setLoggedIn(boolean loggedIn)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("PREF_LOGGED_IN", loggedIn);
        editor.commit();
    }

    public String getChanged()
    {
        // Empty string when never set, so callers cannot tell an unset value from a stored "".
        return instance.prefs.getString("changed","");
    }

    public void setChanged(String changed)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("changed", changed);
        editor.commit();
    }

    public String getuserSTCEndDate(){
        return instance.prefs.getString("stcenddate","");
    }

    public void setuserSTCEndDate(String stcEndDate)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("stcenddate", stcEndDate);
        editor.commit();
    }

    public String getParent()
    {
        return instance.prefs.getString("parent","");
    }

    public void setParent(String parent)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("parent", parent);
        editor.commit();
    }

    public String getWebsiteUrl()
    {
        return instance.prefs.getString("WebsiteUrl","");
    }

    public void setWebsiteUrl(String websiteUrl)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("WebsiteUrl", websiteUrl);
        editor.commit();
    }

    public String getCategoryForReviewer()
    {
        return instance.prefs.getString("CAT_REV","");
    }

    public void setCategoryForReviewer(String category)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("CAT_REV", category);
        editor.commit();
    }

    public String getUser_id()
    {
        return instance.prefs.getString(Userid,"");
    }

    public void setUser_id(String userId)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(Userid, userId);
        editor.commit();
    }
    /**
     * Plain string key; the default is "" until setDeviceID stores a value.
     */
    public String getDeviceID()
    {
        return instance.prefs.getString(DeviceID,"");
    }

    public void setDeviceID(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(DeviceID, des);
        editor.commit();
    }


    /**
     * Always returns a new model, never null: each field is read from its own key with "" when
     * absent, so a missing login shows as empty strings. RoleType comes from the same key that
     * setRoleType writes.
     */
    public LoginUserModel getLoginUserModel(){
        LoginUserModel model = new LoginUserModel();
        model.setContactID(instance.prefs.getString("ContactID",""));
        model.setDate(instance.prefs.getString("Date",""));
        model.setPassword(instance.prefs.getString("Password",""));
        model.setContactName(instance.prefs.getString("ContactName",""));
        model.setMobileNo(instance.prefs.getString("MobileNo", "" ));
        model.setEmailID(instance.prefs.getString("EmailID",""));
        model.setDesignation(instance.prefs.getString("Designation",	""));
        model.setDesignationID(instance.prefs.getString("DesignationID",""));
        model.setFatherName(instance.prefs.getString("FatherName",""));
        model.setControlRoom(instance.prefs.getString("ControlRoom",""));
        model.setBloodGroup(instance.prefs.getString("BloodGroup",""));
        model.setSTCNo(instance.prefs.getString("STCNo",""));
        model.setStartDate(instance.prefs.getString("StartDate",""));
        model.setEndDate(instance.prefs.getString("EndDate",""));
        model.setPhoto(instance.prefs.getString("Photo",""));
        model.setParent(instance.prefs.getString("Parent",""));
        model.setDepartmentName(instance.prefs.getString("DepartmentName",""));
        model.setControlRoomID(instance.prefs.getString("ControlRoomID",""));
        model.setWorkTypeID(instance.prefs.getString("WorkTypeID",""));
        model.setWorkType(instance.prefs.getString("WorkType",""));
        model.setEmployeeType(instance.prefs.getString("EmployeeType",""));
        model.setControlRoom(instance.prefs.getString("ControlRoom",""));
        model.setRoleType(instance.prefs.getString("RoleType",""));
        return model;
    }

    /**
     * Writes every field in one editor with one commit, so the entries change together. On
     * Android, passing a null value to putString removes that key, and getLoginUserModel then
     * reads it back as "".
     */
    public void setLoginUserModel(LoginUserModel loginUserModel) {
        SharedPreferences.Editor editor = getEditor();
        // RoleType is not written in this branch, so a stored role stays until setRoleType changes
        // it or a null model clears it.
        if (loginUserModel != null) {
            editor.putString("ContactID", loginUserModel.getContactID() );
            editor.putString("Date", loginUserModel.getDate());
            editor.putString("Password", loginUserModel.getPassword());
            editor.putString("ContactName", loginUserModel.getContactName() );
            editor.putString("MobileNo", loginUserModel.getMobileNo() );
            editor.putString("EmailID", loginUserModel.getEmailID() );
            editor.putString("FatherName", loginUserModel.getFatherName());
            editor.putString("Designation", loginUserModel.getDesignation());
            editor.putString("DesignationID", loginUserModel.getDesignationID());
            editor.putString("ControlRoom", loginUserModel.getControlRoom());
            editor.putString("BloodGroup", loginUserModel.getBloodGroup());
            editor.putString("STCNo", loginUserModel.getSTCNo());
            editor.putString("StartDate", loginUserModel.getStartDate());
            editor.putString("EndDate", loginUserModel.getEndDate());
            editor.putString("Photo", loginUserModel.getPhoto());
            editor.putString("Parent", loginUserModel.getParent());
            editor.putString("DepartmentName", loginUserModel.getDepartmentName());
            editor.putString("ControlRoomID", loginUserModel.getControlRoomID());
            editor.putString("WorkTypeID", loginUserModel.getWorkTypeID());
            editor.putString("WorkType", loginUserModel.getWorkType());
            editor.putString("EmployeeType", loginUserModel.getEmployeeType());
            editor.putString("ControlRoom", loginUserModel.getControlRoom());
        } else {
            editor.putString("ContactID", "");
            editor.putString("Date", "");
            editor.putString("Password", "");
            editor.putString("ContactName", "");
            editor.putString("MobileNo", "" );
            editor.putString("EmailID", "");
            editor.putString("FatherName", "");
            editor.putString("Designation", "");
            editor.putString("DesignationID", "");
            editor.putString("STCNo", "");
            editor.putString("StartDate", "");
            editor.putString("EndDate", "");
            editor.putString("Photo", "");
            editor.putString("Parent", "");
            editor.putString("DepartmentName", "");
            editor.putString("ControlRoom", "");
            editor.putString("BloodGroup", "");
            editor.putString("ControlRoomID", "");
            editor.putString("WorkTypeID", "");
            editor.putString("WorkType", "");
            editor.putString("EmployeeType", "");
            editor.putString("RoleType", "");
            editor.putString("ControlRoom", "");


        }
        // Synchronous, so the record is on disk before the caller continues.
        editor.commit();
    }

    /**
     * Shares the "RoleType" key with getLoginUserModel, so a value set here appears in the next
     * model read.
     */
    public String getRoleType()
    {
        return instance.prefs.getString("RoleType","");
    }
    public void setRoleType(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("RoleType", des);
        editor.commit();
    }

    /**
     * Shares the "ControlRoom" key with the login record: setControlRoom changes what
     * getLoginUserModel returns, and setLoginUserModel overwrites it.
     */
    public String getControlRoom()
    {
        return instance.prefs.getString("ControlRoom","");
    }
    public void setControlRoom(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ControlRoom", des);
        editor.commit();
    }

    /**
     * Defaults to "0" rather than "". Its key "ControlRoomId" is a different entry from
     * "ControlRoomID" in the login record, so the two values are stored separately.
     */
    public String getControlRoomId()
    {
        return instance.prefs.getString("ControlRoomId","0");
    }
    public void setControlRoomId(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("ControlRoomId", des);
        editor.commit();
    }

    /**
     * Updates one field of the login record in place; getLoginUserModel sees the change because
     * both use the "EmailID" key. setPhoto and setDesignationID do the same for their own keys.
     */
    public void setEmailID(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("EmailID", des);
        editor.commit();
    }

    public void setPhoto(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("Photo", des);
        editor.commit();
    }

    public void setDesignationID(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("DesignationID", des);
        editor.commit();
    }

    public ArrayList<Location> getLocList(){
        Gson gson = new Gson();
        String response = instance.prefs.getString(LocList, null);
        Type collectionType =new TypeToken<ArrayList<Location>>() {}.getType();
        // Null when no list has been stored; otherwise the elements keep the order they were saved
        // in.
        ArrayList<Location> locationlist = gson.fromJson(response, collectionType);
        return locationlist;
    }
    public void setLocList(ArrayList<Location> objectModelList) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(LocList, poJsonList);
        editor.commit();
    }
    public TreeMap<String,TeamModel> getTeamList(){
        Gson gson = new Gson();
        String response = instance.prefs.getString(TeamList, null);
        Type collectionType =new TypeToken<TreeMap<String,TeamModel>>() {}.getType();
        // The rebuilt map is sorted by its String keys; null when nothing has been stored.
        TreeMap<String,TeamModel> teamlist = gson.fromJson(response, collectionType);
        return teamlist;
    }
    public void setTeamList(TreeMap<String, TeamModel> objectModelList) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(objectModelList);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(TeamList, poJsonList);
        // Uses apply like setCheckList, so the disk write finishes after this method returns.
        editor.apply();
    }

    /**
     * Serialises the params object with Gson for getRequestParams to rebuild later, replacing any
     * form data stored before.
     */
    public void setPermitFormData(RequestParams params) {
        Gson gson = new Gson();
        String poJsonList = gson.toJson(params);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PermitFormData, poJsonList);
        editor.commit();
    }

    public String getLastReviewRoletype()
    {
        return instance.prefs.getString("LastReviewRoletype","");
    }
    public void setLastReviewRoletype(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("LastReviewRoletype", des);
        editor.commit();
    }

    /**
     * False until setHaveSeen(true) has been stored.
     */
    public boolean getHaveSeen()
    {
        return instance.prefs.getBoolean("videoseen",false);
    }
    public void setHaveSeen(boolean status)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("videoseen", status);
        editor.commit();
    }

    public String getDepartmentID()
    {
        // Reads through the DepartmentID constant. The login record never writes this key; it
        // stores DepartmentName instead.
        return instance.prefs.getString(DepartmentID,"");
    }
    public void setDepartmentID(String des)
    {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(DepartmentID, des);
        editor.commit();
    }
}
