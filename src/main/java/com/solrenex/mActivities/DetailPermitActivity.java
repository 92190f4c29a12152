/*
 * Shows one work permit fetched from the server and offers the actions the signed-in role may take
 * on it. onCreate binds the views, reads the launching intent and starts a location fix. Every
 * onResume calls getDetails, which downloads the permit, fills the text fields, the team and log
 * lists and a shared PermitFormData, stores the parsed checklists and team through PreferenceUtil,
 * and then decides which buttons show for the role and for the menu the permit was opened from.
 * onClick routes each tap either to a server call (start permit, approve or reject an extension)
 * or to another screen, passing along the IDs and coordinates that getDetails saved in fields. The
 * device position in lat and longi comes from the fused location client, while Latitude and
 * Longitude hold the permit's own stored position.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mModels.CheckListModel;
import com.solrenex.mModels.CheckListOptionsModel;
import com.solrenex.mModels.LogModel;
import com.solrenex.mModels.PermitFormData;
import com.solrenex.mModels.ReviewerResponseModel;
import com.solrenex.mModels.Team;
import com.solrenex.mModels.TeamModel;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DateUtils;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.LogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles every view registered in findids;
 * the checklist row is the exception, because getDetails later gives it its own lambda listener
 * once the permit has loaded.
 */
public class DetailPermitActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The activity itself, kept as a field so the anonymous HTTP handlers and lambdas can reach a
     * Context without qualifying this.
     */
    Context context = this;
    Button activity_log;
    TextView permit_id, heading, name, phone, work_type, permit_type, department, reason, control_room, location, emp,
            nearest_hospital, nearest_control_room, start_date, start_time, end_date, end_time;
    TextView suspend, optout;
    TextView start_permit, close_permit, upload_progress, extension, extension_type, extension_start_time,
            extension_end_time;
    ConstraintLayout layout_team;
    ConstraintLayout checklist_layout;
    TextView requester_coments_Value;
    ConstraintLayout requester_layout;
    ConstraintLayout comments_layout;
    ConstraintLayout physical_layout;
    ConstraintLayout close_reject_extend, extension_layout, extension_start_layout, extension_end_layout;
    TextView workpermitno, issuer, reviewer, noofperson, team_detail, approve_extension, decline_extension;
    TextView  close_permit_issuer;
    ImageView back, editbtn, pdf, img_location, imageView25, imageView26;
    /**
     * Replaced by a new dialog at the start of each network call. Callbacks dismiss whichever
     * dialog the field holds when they run, and onResume dismisses any dialog left over before
     * getDetails opens another.
     */
    ProgressDialog pd;
    /**
     * Filled by getDetails from the Team array. It is passed whole to ViewTeamActivity, and
     * callChecklist joins its members into pipe-separated request fields.
     */
    ArrayList<Team> teamList = new ArrayList<>();
    /**
     * Permit log entries in server order. Several onClick branches read
     * logList.get(0).getResponseID(), so those buttons expect at least one entry to have been
     * loaded.
     */
    ArrayList<LogModel> logList = new ArrayList<>();
    /**
     * The permit fields below start blank and are overwritten by getDetails from the server
     * response. getIntentData sets PermitID first so the initial request knows which permit to ask
     * for.
     */
    String ControlRoomID = "";
    String PermitID = "";
    String PermitType = "";
    String WorkType = "";
    String controlRoom = "";
    String Department = "";
    String Location = "";
    String ProbableStartDate = "";
    /**
     * Device position as text, updated by the location callbacks and sent with startPermit and to
     * AddingCommentsWithPhotoActivity. It stays at 0.0 until a fix has arrived.
     */
    String lat = "0.0";
    String longi = "0.0";
    String ProbableEndDate = "";
    String EccMobileNo = "";
    String NearestHospitalMobNo = "";
    String WorkTypeID = "";
    String Requester = "";
    String RequesterMobNo = "";
    String RequesterAgency = "";
    String PDF = "";
    String DepartmentID = "";
    String JobDescription = "";
    String Category = "";
    /**
     * Set to yes or no by getDetails, depending on whether PermitLog held real entries. The
     * activity log and comments rows check it before opening their screens.
     */
    String log_received = "";
    String JobId = "";
    String ExtensionType = "";
    String ExtensionStart = "";
    String ExtensionEnd = "";
    String ApprovalAuthority = "";
    /**
     * The permit's recorded coordinates from the server, distinct from the device position in lat
     * and longi. They are used by navi, the checklist request and the review screens.
     */
    String Latitude = "";
    String Longitude = "";
    String WorkStatus = "";
    String Comments = "";
    /**
     * Status as returned by the server, whereas Permit_Menu_Selected is the permit_status extra
     * from the launching screen. Visibility rules test one or the other, and sometimes both, so
     * the two must not be confused.
     */
    String Permit_Current_Status = "";
    String Permit_Menu_Selected = "";
    String WorkPermitNo="";
    String Issuer="";
    String Reviewer="";
    String  NoOfPerson="";
    /**
     * Echoed back to onRequestPermissionsResult, which acts only on this request code.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;
    TextView feedback, assignto;
    /**
     * Both location permissions are requested together. onRequestPermissionsResult starts location
     * only when the result count equals the length of this array and every entry is granted.
     */
    String[] mPermission = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION

    };


    /**
     * Created empty in onCreate and filled by getDetails. The edit button passes it to
     * PermitRFormActivity, and callChecklist reads ExpireIn from it.
     */
    PermitFormData permitFormData;
    /**
     * One callback instance is shared by every update request and by the removal call, so a single
     * accurate fix stops every request registered with it.
     */
    private LocationCallback locationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    // Time of the last handled click, used to ignore double clicks
    private long mLastClickTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_permit);
        // Views must be bound before getIntentData runs, because that method sets their text and
        // visibility for physical permits.
        findids();
        permitFormData = new PermitFormData();
        getIntentData();
        // Location starts here only when both permissions are already granted. Otherwise the same
        // setup runs from onRequestPermissionsResult after the user answers the prompt.
        if (ActivityCompat.checkSelfPermission(DetailPermitActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(DetailPermitActivity.this);
            locationRequest = LocationRequest.create();
            // High accuracy is requested because updates stop only once a fix is reported within
            // 20 metres.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10 * 1000); // 10 seconds
            locationRequest.setFastestInterval(2 * 1000); // 2 seconds
            // Each batch of locations overwrites lat and longi in order, so the last location in
            // the batch wins. A fix with an accuracy of 20 metres or less, for example 12, removes
            // the updates; one at 35 keeps them coming.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    for (Location location : locationResult.getLocations()) {
                        if (location != null) {
                            float accuracy = location.getAccuracy();
                            lat = String.valueOf(location.getLatitude());
                            longi = String.valueOf(location.getLongitude());
                            if (mFusedLocationClient != null) {
                                if (accuracy <= 20) {
                                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                                }
                            }
                        }
                    }
                }
            };

            // A cached fix within 20 metres is used at once. A missing or coarser cached fix falls
            // back to live updates through the same callback.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null && location.getAccuracy() <= 20) {
                    lat = String.valueOf(location.getLatitude());
                    longi = String.valueOf(location.getLongitude());
                } else {
                    mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                }
            });

            // Updates are also requested unconditionally, so even after a good cached fix they
            // keep running until a live fix within 20 metres arrives or onDestroy removes them.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } else {
            // The user's answer arrives in onRequestPermissionsResult, which repeats the location
            // setup above.
            ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
        }

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user, so no call permission is needed.
     */
    private void makeACall(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

    /**
     * Sends the extension decision as listener method 24, with the user and role from
     * PreferenceUtil and the current PermitID. The reply's first Data object decides the outcome:
     * Status 1 passes its Response text to DialogUtil.showDashboardEvents, and any other status
     * shows that text as a toast.
     */
    private void approveExtension(String Status) {
        //status 1 -approve 2 -reject
        pd = new ProgressDialog(DetailPermitActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // The URL is built from the stored site address plus method number, API key, user, permit
        // and role; startPermit and getDetails follow the same pattern with methods 14 and 11.
        String A = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx?method=24&v=" + AppApiKey.getAPIKey() + "&userid=" + PreferenceUtil.getInstance(context).getUser_id()
                + "&permitid=" + PermitID + "&status=" + Status + "&roletype=" + PreferenceUtil.getInstance(context).getRoleType();
        Log.e("url", A);
        LogUtil.logText( context,"url at detailpermit(method 24):- "+A);
        Constants.getClient().get(context, A, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.dismiss();
                try {
                    String X = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("approveExtensionResp", X + " -");
                    LogUtil.logText( context,"response at detailpermit(method 24):- "+X);
                    JSONObject jsonObject = new JSONObject(X);
                    JSONArray Data = jsonObject.getJSONArray("Data");

                    // Only the first Data element is read. A reply without a Data array, or with
                    // an empty one, throws into the catch, which just closes the dialog.
                    JSONObject obj = Data.getJSONObject(0);
                    String Status = obj.getString("Status");
                    if (Status.equalsIgnoreCase("1")) {

                        DialogUtil.showDashboardEvents(Data.getJSONObject(0).getString("Response"), DetailPermitActivity.this);
                    } else
                        Toast.makeText(context, Data.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    pd.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failures show the error text as a toast and also pass it to
                // LogUtil.logText.
                pd.dismiss();
                error.printStackTrace();
                Log.e("approveExtensionRespFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                LogUtil.logText( context,"failure at detailpermit(method 24):- "+error);
            }
        });
    }

    /**
     * Marks the permit as started. Method 14 sends PermitStatus Work in Progress, a fixed note and
     * the device coordinates from lat and longi, which are still 0.0 if no fix has come. On Status
     * 1 the start button is hidden until the next resume, when getDetails and initValue decide its
     * visibility again; any other reply only shows the server's Response.
     */
    private void startPermit() {
        pd = new ProgressDialog(DetailPermitActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        String A = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx?method=14&v=" + AppApiKey.getAPIKey() + "&userid=" + PreferenceUtil.getInstance(context).getUser_id()
                + "&PermitID=" + PermitID + "&PermitStatus=Work in Progress&Notes=Permit started"+"&Lat="+lat+"&lng="+longi;
        LogUtil.logText( context,"url at detailpermit(method 14):- "+A);
        Log.e("url", A);
        Constants.getClient().get(context, A, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.dismiss();
                try {
                    String X = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("startPermitResp", X + " -");
                    LogUtil.logText( context,"response at detailpermit(method 14):- "+X);
                    JSONObject jsonObject = new JSONObject(X);
                    JSONArray Data = jsonObject.getJSONArray("Data");

                    JSONObject obj = Data.getJSONObject(0);
                    String Status = obj.getString("Status");
                    if (Status.equalsIgnoreCase("1")) {
                        Toast.makeText(context, Data.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                        start_permit.setVisibility(View.GONE);
                    } else {
                        pd.dismiss();
                        Toast.makeText(context, Data.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("startPermitFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                LogUtil.logText( context,"failure at detailpermit(method 14):- "+error);
            }
        });
    }

    /**
     * Reads the extras supplied by the launching screen. permit_status must be present, because
     * equalsIgnoreCase is called on it directly. For PhysicalPermit the physical details block is
     * filled from the extras and the log, checklist and comments rows are hidden; any other value
     * shows those rows and hides the block.
     */
    private void getIntentData() {
        PermitID = getIntent().getStringExtra("permit_id");
        Permit_Menu_Selected = getIntent().getStringExtra("permit_status");
        WorkPermitNo = getIntent().getStringExtra("WorkPermitNo");
        Issuer = getIntent().getStringExtra("Issuer");
        Reviewer = getIntent().getStringExtra("Reviewer");
        NoOfPerson = getIntent().getStringExtra("NoOfPerson");
        Category = getIntent().getStringExtra("category");
        if (Permit_Menu_Selected.equalsIgnoreCase("PhysicalPermit")){
            physical_layout.setVisibility(View.VISIBLE);
            workpermitno.setText(WorkPermitNo);
            issuer.setText(Issuer);
            reviewer.setText(Reviewer);
            noofperson.setText(NoOfPerson);
            activity_log.setVisibility(View.GONE);
            checklist_layout.setVisibility(View.GONE);
            comments_layout.setVisibility(View.GONE);

        }
        else {
            physical_layout.setVisibility(View.GONE);
            activity_log.setVisibility(View.VISIBLE);
            checklist_layout.setVisibility(View.VISIBLE);
            comments_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the permit on every resume, including the return from any screen that onClick
     * opens, so actions taken there show up here. A dialog still open from an earlier request is
     * dismissed before getDetails creates a new one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pd != null) pd.dismiss();
        if (CheckInternetUtil.isConnected(context)) {
            getDetails();
        } else {
            DialogUtil.showNoInternetDialog(context);
        }
    }

    /**
     * Location updates still running, when no fix within 20 metres has come, end with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Fetches the permit with method 11 and rebuilds everything this screen and the following
     * screens read. The team and log lists are cleared first so that repeated resumes do not
     * append duplicates.
     */
    private void getDetails() {
        teamList.clear();
        logList.clear();
        pd = new ProgressDialog(DetailPermitActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        String A = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx?method=11&v=" + AppApiKey.getAPIKey() + "&userid=" + PreferenceUtil.getInstance(context).getUser_id()
                + "&permitid=" + PermitID + "&roleType=" + PreferenceUtil.getInstance(context).getRoleType();
        Log.e("url", A);
        LogUtil.logText( context,"url at detailpermit(method 11):- "+A);
        Constants.getClient().get(context, A, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.dismiss();
                try {
                    String X = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("permitDetailResp", X + " -");
                    LogUtil.logText( context,"response at detailpermit(method 11):- "+X);
                    JSONObject jsonObject = new JSONObject(X);
                    JSONArray Data = jsonObject.getJSONArray("Data");

                    // The first Data object carries the Status. Only Status 1 is parsed; otherwise
                    // its Response is shown as a toast.
                    JSONObject obj = Data.getJSONObject(0);
                    String Status = obj.getString("Status");
                    if (Status.equalsIgnoreCase("1")) {
                        // Every Data object overwrites the same fields, so when more than one
                        // object comes back the last one supplies the values shown.
                        for (int i = 0; i < Data.length(); i++) {
                            JSONObject object = Data.getJSONObject(i);
                            PermitID = object.getString("PermitID");
                            PermitType = object.getString("PermitType");
                            WorkStatus = object.getString("WorkStatus");
                            WorkTypeID = object.getString("WorkTypeID");
                            WorkType = object.getString("WorkType");
                            ControlRoomID = object.getString("ControlRoomID");
                            controlRoom = object.getString("ControlRoom");
                            DepartmentID = object.getString("DepartmentID");
                            Department = object.getString("Department");
                            Location = object.getString("Location");
                            JobDescription = object.getString("JobDescription");
                            JobId = object.getString("JobID");
                            ProbableStartDate = object.getString("ProbableStartDate");
                            ProbableEndDate = object.getString("ProbableEndDate");
                            EccMobileNo = object.getString("EccMobileNo");
                            NearestHospitalMobNo = object.getString("NearestHospitalMobNo");
                            Comments = object.getString("Comments");
                            Requester = object.getString("Requester");
                            RequesterMobNo = object.getString("RequesterMobNo");
                            RequesterAgency = object.getString("RequesterAgency");
                            Latitude = object.getString("Lat");
                            Longitude = object.getString("Lng");
                            Permit_Current_Status = object.getString("PermitStatus");
                            ApprovalAuthority = object.getString("ApprovalAuthority");
                            ExtensionType = object.getString("ExtensionType");
                            ExtensionStart = object.getString("ExtensionStart");
                            ExtensionEnd = object.getString("ExtensionEnd");
                            PDF = object.getString("PDF");

                            // permitFormData collects the values PermitRFormActivity needs to edit
                            // the permit. ExpireIn, NearestCngPngID and NearestCngPng are read
                            // only into it, not into fields of this class.
                            permitFormData.setPermitType(PermitType);
                            permitFormData.setComments(Comments);
                            permitFormData.setWorkTypeID(object.getString("WorkTypeID"));
                            permitFormData.setControlRoomID(object.getString("ControlRoomID"));
                            permitFormData.setDepartmentID(object.getString("DepartmentID"));
                            permitFormData.setLocation(object.getString("Location"));
                            permitFormData.setExpireIn(object.getString("ExpireIn"));
                            permitFormData.setJobDescription(object.getString("JobDescription"));
                            permitFormData.setStartDateTime(object.getString("ProbableStartDate"));
                            permitFormData.setEndDateTime(object.getString("ProbableEndDate"));
                            permitFormData.setNearestCngPngID(object.getString("NearestCngPngID"));
                            permitFormData.setNearestCngPng(object.getString("NearestCngPng"));
                            permitFormData.setNearestHospitalMobNo(object.getString("NearestHospitalMobNo"));

                            // chList becomes a TreeMap keyed 0, 1, 2 for each checklist kept.
                            // CheckListCount counts checklists, while CCheckListCount counts kept
                            // items across all of them.
                            JSONArray CheckListTitle = object.getJSONArray("chList");
                            TreeMap<Integer, CheckListInfoModel> chek = new TreeMap<>();
                            int CheckListCount = 0;
                            int CCheckListCount = 0;
                            for (int j = 0; j < CheckListTitle.length(); j++) {
                                JSONObject chekObj = CheckListTitle.getJSONObject(j);

                                CheckListInfoModel model = new CheckListInfoModel();
                                // An entry without CheckListTitle means there is no checklist and
                                // shows a toast unless the permit is physical. An entry whose
                                // first CCheckList element lacks CCheckListID is skipped without
                                // any message.
                                if (chekObj.has("CheckListTitle")) {
                                    if (chekObj.getJSONArray("CCheckList").getJSONObject(0).has("CCheckListID")) {
                                        model.setCheckListTitle(chekObj.getString("CheckListTitle"));//Title
                                        model.setCheckListID(chekObj.getString("CheckListID"));//ID

                                        JSONArray CCheckList = chekObj.getJSONArray("CCheckList");
                                        TreeMap<Integer, CheckListModel> classArr = new TreeMap<Integer, CheckListModel>();
                                        // Holds the IDs already kept for this checklist, so later
                                        // items with the same ID are dropped. It is recreated for
                                        // each checklist, so the same ID may appear in two
                                        // different checklists.
                                        ArrayList<String> CCheckListArr = new ArrayList<String>();
                                        for (int k = 0; k < CCheckList.length(); k++) {
                                            JSONObject object1 = CCheckList.getJSONObject(k);
                                            if (object1.has("CCheckListID")) {


                                                CheckListModel subCheck = new CheckListModel();
                                                subCheck.setPermitCheckListID(object1.getString("PermitCheckListID"));
                                                // CCheckListID must be a decimal integer; anything
                                                // else makes Integer.valueOf throw, which abandons
                                                // the whole parse and lands in the catch with the
                                                // dialog closed.
                                                subCheck.setCCheckListIDD(Integer.valueOf(object1.getString("CCheckListID")));
                                                subCheck.setCCheckListTitle(object1.getString("CCheckListTitle"));
                                                subCheck.setISOptional(object1.getString("ISOptional"));
                                                subCheck.setIsPhotoOptional(object1.getString("IsPhotoOptional"));
                                                subCheck.setApprovalStatusByIssuer(object1.getString("ApprovalStatusByIssuer"));
                                                // Items start unchecked; the requester's earlier
                                                // answer is carried instead through the options read
                                                // below.
                                                subCheck.setHaveChecked(false);
                                                CCheckListArr.add("");

                                                JSONArray ReviewerResponse = object1.getJSONArray("ReviewerResponse");
                                                // Reviews are read only when the first element has
                                                // ApprovalStatus; otherwise the item keeps no
                                                // reviewer response list. RoleType is optional on
                                                // each review.
                                                if (ReviewerResponse.getJSONObject(0).has("ApprovalStatus")) {
                                                    ArrayList<ReviewerResponseModel> reviewerResponseModels = new ArrayList<>();
                                                    for (int l = 0; l < ReviewerResponse.length(); l++) {
                                                        JSONObject ReviewerResponseObj = ReviewerResponse.getJSONObject(l);
                                                        String approvalStatus = ReviewerResponseObj.getString("ApprovalStatus");
                                                        String reviewedBy = ReviewerResponseObj.getString("ReviewedBy");
                                                        String ApprovalTime = ReviewerResponseObj.getString("ApprovalTime");
                                                        String Img = ReviewerResponseObj.getString("Photo");

                                                        ReviewerResponseModel reviewerResponseModel = new ReviewerResponseModel();
                                                        reviewerResponseModel.setApprovalStatus(approvalStatus);
                                                        reviewerResponseModel.setReviewedBy(reviewedBy);
                                                        reviewerResponseModel.setApprovalTime(ApprovalTime);
                                                        reviewerResponseModel.setPhoto(Img);
                                                        if (ReviewerResponseObj.has("RoleType")) {
                                                            reviewerResponseModel.setRoleType(ReviewerResponseObj.getString("RoleType"));
                                                        }
                                                        reviewerResponseModels.add(reviewerResponseModel);
                                                    }
                                                    subCheck.setReviewerResponse(reviewerResponseModels);
                                                }
                                                JSONArray Options = object1.getJSONArray("Options");

                                                List<CheckListOptionsModel> optionsModels = new ArrayList<>();
                                                HashMap<String, CheckListOptionsModel> optionArr = new HashMap<>();
                                                if (Options.length() > 0) {
                                                    for (int l = 0; l < Options.length(); l++) {
                                                        JSONObject optionObj = Options.getJSONObject(l);
                                                        CheckListOptionsModel checkListOptionsModel = new CheckListOptionsModel();
                                                        // Option entries without OptionID are skipped
                                                        // entirely and are neither listed nor mapped.
                                                        if (optionObj.has("OptionID")) {
                                                            checkListOptionsModel.setOptionID(optionObj.getString("OptionID"));
                                                            checkListOptionsModel.setOptionName(optionObj.getString("OptionName"));
                                                            // IsRequesterSelected equal to 1 marks the
                                                            // requester's chosen option. Its name becomes the
                                                            // item's requester response and the option's value,
                                                            // and its PhotoByRequester becomes the item's photo.
                                                            // If several options are marked, the last one read
                                                            // wins for the item.
                                                            if (optionObj.getInt("IsRequesterSelected") == 1) {
                                                                subCheck.setRequesterCameraPhoto(optionObj.getString("PhotoByRequester"));
                                                                subCheck.setRequesterResponse(optionObj.getString("OptionName"));
                                                                checkListOptionsModel.setOptionValue(optionObj.getString("OptionName"));
                                                            } else {
                                                                checkListOptionsModel.setChecked(false);
                                                                checkListOptionsModel.setOptionValue("");

                                                            }
                                                            optionsModels.add(checkListOptionsModel);
                                                            // The list keeps every option in arrival order,
                                                            // while this map keyed by OptionID keeps only the
                                                            // last option read for a repeated ID.
                                                            optionArr.put(optionObj.getString("OptionID"), checkListOptionsModel);
                                                        }

                                                    }
                                                    subCheck.setOptionArr(optionArr);

                                                    subCheck.setOptionsModels(optionsModels);
                                                }

                                                // An item is kept only if it has at least one
                                                // option, and only the first item per CCheckListID
                                                // is kept. Kept items are keyed 0, 1, 2 in arrival
                                                // order across all checklists, regardless of their
                                                // IDs, so keys stay unique when CheckListNewActivity
                                                // merges the pages by question key.
                                                if (subCheck.getOptionArr().size() > 0) {
                                                    if (!CCheckListArr.contains(object1.getString("CCheckListID"))) {
                                                        classArr.put(CCheckListCount, subCheck);
                                                        CCheckListArr.add(object1.getString("CCheckListID"));
                                                        CCheckListCount++;
                                                    }


                                                }

                                            }

                                        }

                                        model.setChecklist(classArr);


                                        // The checklist is stored under the next index even when
                                        // none of its items were kept, so an empty item map is
                                        // possible.
                                        chek.put(CheckListCount, model);

                                        CheckListCount++;
                                    }

                                } else {


                                    if (!Permit_Menu_Selected.equalsIgnoreCase("PhysicalPermit")) {
                                        Toast.makeText(context, "No checklist Found.", Toast.LENGTH_LONG).show();
                                    }

                                }


                            }
                            // A blank checklist with ID 0 is appended after the real ones when a
                            // requester opens a suspended or rejected permit, or when a reviewer
                            // or issuer opens a pending one. For example, two parsed checklists
                            // take keys 0 and 1, so this one takes key 2. Calling setChecklist
                            // after put still takes effect, because the map holds the same model
                            // object.
                            if (
                                    (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("requester") && (Permit_Menu_Selected.equalsIgnoreCase("suspended") || Permit_Menu_Selected.equalsIgnoreCase("rejected")))
                                            || ((PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("reviewer") || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("issuer")) && (Permit_Menu_Selected.equalsIgnoreCase("pending")))
                            ) {
                                CheckListInfoModel model = new CheckListInfoModel();
                                model.setCheckListTitle("");
                                model.setCheckListID("0");
                                chek.put(CheckListCount, model);
                                model.setChecklist(new TreeMap<Integer, CheckListModel>());
                            }

                            // Stored through PreferenceUtil. callChecklist later checks
                            // getCheckList().size() to decide whether the checklist screen can
                            // open.
                            PreferenceUtil.getInstance(context).setCheckList(chek);

                            JSONArray team = object.getJSONArray("Team");
                            TreeMap<String, TeamModel> teamModelHashMap = new TreeMap<String, TeamModel>();
                            for (int j = 0; j < team.length(); j++) {
                                JSONObject teamObj = team.getJSONObject(j);
                                // Only team entries carrying StcNo are used. Their map key is the
                                // array index j as text, so a skipped entry leaves a gap; for
                                // example, the keys are 0 and 2 when entry 1 lacks StcNo.
                                if (teamObj.has("StcNo")) {
                                    String StcNo = teamObj.getString("StcNo");
                                    String TeamMember = teamObj.getString("TeamMember");
                                    String TeamMemberID = teamObj.getString("TeamMemberID");
                                    String StcImage = teamObj.getString("StcImage");
                                    String StartDate = teamObj.getString("StartDate");
                                    String EndDate = teamObj.getString("EndDate");

                                    teamList.add(new Team(PermitID, StcNo, TeamMember, TeamMemberID, StcImage, StartDate, EndDate));
                                    TeamModel teamModel = new TeamModel();
                                    teamModel.setStcName(TeamMember);
                                    teamModel.setStcImage(StcImage);
                                    teamModel.setStcNo(StcNo);
                                    teamModel.setStartDate(StartDate);
                                    teamModel.setEndDate(EndDate);
                                    teamModel.setTeamMemberID(TeamMemberID);
                                    teamModelHashMap.put("" + j, teamModel);
                                }
                            }
                            PreferenceUtil.getInstance(context).setTeamList(teamModelHashMap);
                            permitFormData.setTeamModels(teamModelHashMap);

                            JSONArray PermitLog = object.getJSONArray("PermitLog");
                            // The last reviewer decision is recomputed from the log on every load.
                            // It is reset to empty here, set to the role type on a reviewer
                            // Approved entry and set to null on a reviewer Rejected entry, with
                            // later entries overriding earlier ones.
                            PreferenceUtil.getInstance(context).setLastReviewRoletype("");

                            // PermitLog must be non-empty. If its first element lacks
                            // RespondByName there are no real log entries, and log_received is set
                            // to no.
                            if (PermitLog.getJSONObject(0).has("RespondByName")) {
                                for (int j = 0; j < PermitLog.length(); j++) {
                                    JSONObject logObj = PermitLog.getJSONObject(j);
                                    String RespondByName = logObj.getString("RespondByName");
                                    String ResponseID = logObj.getString("ResponseID");
                                    String PermitStatus = logObj.getString("PermitStatus");
                                    String Remarks = logObj.getString("Remarks");
                                    String RespondOn = logObj.getString("RespondOn");
                                    // This local WorkStatus hides the field of the same name, so
                                    // the permit's WorkStatus read above is not changed by the
                                    // log.
                                    String WorkStatus = logObj.getString("WorkStatus");
                                    String ExtensionStatus = logObj.getString("ExtensionStatus");
                                    String Photo = logObj.getString("Photo");
                                    String RoleType = logObj.getString("RoleType");
                                    if (RoleType.equalsIgnoreCase("reviewer") && PermitStatus.equalsIgnoreCase("Approved")) {

                                        PreferenceUtil.getInstance(context).setLastReviewRoletype(RoleType);

                                    } else if (RoleType.equalsIgnoreCase("reviewer") && PermitStatus.equalsIgnoreCase("Rejected")) {
                                        PreferenceUtil.getInstance(context).setLastReviewRoletype(null);

                                    }
                                    // When PermitResponsePhotos is present, the Img of its first
                                    // element replaces the Photo given on the entry itself.
                                    if (logObj.has("PermitResponsePhotos")) {

                                        JSONArray PermitResponsePhotos = logObj.getJSONArray("PermitResponsePhotos");

                                        JSONObject PermitResponsePhotosobj = PermitResponsePhotos.getJSONObject(0);


                                        if (PermitResponsePhotosobj != null) {
                                            if (PermitResponsePhotosobj.has("Img")) {
                                                Photo = PermitResponsePhotosobj.getString("Img");//latest image
                                            }
                                        }

                                    }


                                    // Each entry is labelled by the first non-empty value among
                                    // PermitStatus, WorkStatus and ExtensionStatus. For example,
                                    // an entry with an empty PermitStatus and a WorkStatus of Work
                                    // in Progress is logged as Work in Progress, and an entry with
                                    // all three empty is not added.
                                    if (!PermitStatus.isEmpty()) {
                                        logList.add(new LogModel(PermitStatus, RespondByName, Remarks, RespondOn, RoleType, Photo, ResponseID));
                                    } else if (!WorkStatus.isEmpty()) {
                                        logList.add(new LogModel(WorkStatus, RespondByName, Remarks, RespondOn, RoleType, Photo, ResponseID));
                                    } else if (!ExtensionStatus.isEmpty()) {
                                        logList.add(new LogModel(ExtensionStatus, RespondByName, Remarks, RespondOn, RoleType, Photo, ResponseID));
                                    }


                                }
                                log_received = "yes";
                            } else {
                                log_received = "no";
                            }
                        }
                        //set value
                        if (ProbableStartDate.isEmpty()) {
                            start_date.setText("");
                            start_time.setText("");
                        } else {
                            String[] parts = ProbableStartDate.split(" ");
                            start_date.setText(parts[0]);
                            start_time.setText(parts[1]);
                        }

                        if (ProbableEndDate.isEmpty()) {
                            end_date.setText("");
                            end_time.setText("");
                        } else {
                            String[] parts2 = ProbableEndDate.split(" ");
                            end_date.setText(parts2[0]);
                            end_time.setText(parts2[1]);
                        }

                        requester_coments_Value.setText(Comments);
                        permit_id.setText(PermitID);
                        name.setText(Requester);
                        phone.setText(RequesterMobNo);
                        // The listener reads the text at tap time, so it dials whatever number the
                        // last load displayed.
                        phone.setOnClickListener(v -> {
                            makeACall(phone.getText().toString());
                        });
                        work_type.setText(WorkType);
                        permit_type.setText(PermitType);
                        department.setText(Department);
                        reason.setText(JobDescription);
                        control_room.setText(controlRoom);
                        location.setText(Location);
                        emp.setText(RequesterAgency);
                        nearest_control_room.setText(EccMobileNo);
                        nearest_hospital.setText(NearestHospitalMobNo);

                        //validation
                        if (Permit_Current_Status.equalsIgnoreCase("Rejected") || Permit_Current_Status.equalsIgnoreCase("Suspended")) {
                            if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Requester"))
                                editbtn.setVisibility(View.VISIBLE);
                            else editbtn.setVisibility(View.GONE);
                            editbtn.setVisibility(View.GONE);
                        } else {
                            editbtn.setVisibility(View.GONE);
                        }
                        // For extension requests the row shows the extension details. The decision
                        // controls appear only for a user whose designation ID equals
                        // ApprovalAuthority, or who has one of the listed roles. An Issuer on
                        // Awaiting Extension sees only the assign button; every other eligible
                        // user sees approve and reject.
                        if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Extension") || Permit_Menu_Selected.equalsIgnoreCase("AwaitingExtension1stApproved")) {//Extension

                            // onClick tests these exact labels to choose between the extension
                            // call and the completion screen.
                            approve_extension.setText("Approve Extension");
                            decline_extension.setText("Reject Extension");

                            extension_type.setText(ExtensionType);
                            extension_start_time.setText(ExtensionStart);
                            extension_end_time.setText(ExtensionEnd);

                            extension_layout.setVisibility(View.VISIBLE);
                            extension_start_layout.setVisibility(View.VISIBLE);
                            extension_end_layout.setVisibility(View.VISIBLE);
                            // approve extension
                            Log.e("designation id", PreferenceUtil.getInstance(context).getLoginUserModel().getDesignationID() + "  --");
                            Log.e("ApprovalAuthority", ApprovalAuthority + "  --");
                            if ((ApprovalAuthority.equals(PreferenceUtil.getInstance(context).getLoginUserModel().getDesignationID())) || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer") || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Officer") || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("IGL SWP Emp")
                            ) {
                                close_reject_extend.setVisibility(View.VISIBLE);

                                if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Extension") && PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer")) {
                                    approve_extension.setVisibility(View.GONE);
                                    decline_extension.setVisibility(View.GONE);
                                    assignto.setVisibility(View.VISIBLE);

                                } else {
                                    approve_extension.setVisibility(View.VISIBLE);
                                    decline_extension.setVisibility(View.VISIBLE);
                                    assignto.setVisibility(View.GONE);
                                }


                            }
                        } else if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("issuer") && Permit_Menu_Selected.equalsIgnoreCase("Awaiting Approval for Completion")) {
                            // An issuer reviewing a completion request gets approve, reject and
                            // assign together. The button texts are not set here, and onClick acts
                            // on the completion only if they read accept and reject.
                            approve_extension.setVisibility(View.VISIBLE);
                            decline_extension.setVisibility(View.VISIBLE);

                            close_reject_extend.setVisibility(View.VISIBLE);
                            assignto.setVisibility(View.VISIBLE);
                        } else {
                            // Every other case hides the row and all three of its buttons.
                            close_reject_extend.setVisibility(View.GONE);
                            approve_extension.setVisibility(View.GONE);
                            decline_extension.setVisibility(View.GONE);
                            assignto.setVisibility(View.GONE);
                        }

                        //PDF
                        if (PDF.isEmpty()) {
                            pdf.setVisibility(View.GONE);
                        } else {
                            pdf.setVisibility(View.VISIBLE);
                        }
                        Log.e("WorkStatus", WorkStatus + " --");
                        // For a permit opened from the Approved menu, the start button is shown
                        // only once WorkStatus is non-blank, and a work-in-progress permit hides
                        // it. initValue runs afterwards and can change this for the Requester
                        // role.
                        if (Permit_Menu_Selected.equalsIgnoreCase("Approved")) {
                            if (WorkStatus.trim().equalsIgnoreCase("")) {
                                start_permit.setVisibility(View.GONE);
                            } else
                                start_permit.setVisibility(View.VISIBLE);
                        } else if (WorkStatus.trim().equalsIgnoreCase("Work in Progress") || Permit_Menu_Selected.equalsIgnoreCase("WorkinProgress")) {
                            start_permit.setVisibility(View.GONE);
                        }

                        // Replaces the onClick routing for the checklist row once details exist.
                        // Until a load succeeds, a tap on the row goes to onClick, which has no
                        // branch for it. A requester on a rejected permit is told to edit the
                        // whole permit instead of opening the checklist.
                        checklist_layout.setOnClickListener(v -> {
                            String role = PreferenceUtil.getInstance(context).getRoleType();
                            Log.e("rol", role + Permit_Menu_Selected);
                            if (role.equalsIgnoreCase("requester") && Permit_Menu_Selected.equalsIgnoreCase("Rejected"))
                                DialogUtil.showToast("Please Edit the whole permit", context, false);
                            else callChecklist();


                        });
                        // initValue runs last, so its role-based settings decide the final
                        // visibility after the checks above.
                        initValue();

                        //validation end
                    } else

                        Toast.makeText(context, Data.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // Any missing key or malformed value aborts the rest of the parse and leaves
                    // the screen as the earlier steps filled it.
                    pd.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("permitDetailFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                LogUtil.logText( context,"failure at detailpermit(method 11):- "+error);
            }
        });
    }

    /**
     * Prepares the data that CheckListNewActivity works with and opens it, but only when the last
     * getDetails stored at least one checklist. The method 8 parameters are built here and handed
     * to PreferenceUtil.setPermitFormData rather than sent; a failure while building them is only
     * logged, and the screen still opens. Physical permits with no checklist get no toast.
     */
    private void callChecklist() {
        if (PreferenceUtil.getInstance(context).getCheckList().size() > 0) {
            try {
                RequestParams params = new RequestParams();
                params.put("method", "8");
                params.put("v", AppApiKey.getAPIKey());
                params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
                params.put("PermitID", PermitID);
                params.put("PermitType", PermitType);
                params.put("WorkTypeID", WorkTypeID);
                params.put("ControlRoomID", ControlRoomID);
                params.put("DepartmentID", DepartmentID);
                params.put("Location", location.getText().toString());
                params.put("ExpireIn", permitFormData.getExpireIn());
                params.put("JobDescription", JobDescription);
                params.put("JobID", JobId);

                StringBuilder StcNo = new StringBuilder();
                StringBuilder TeamMemberID = new StringBuilder();
                StringBuilder StcImage = new StringBuilder();
                StringBuilder MemberName = new StringBuilder();
                String Stc_no = "";
                String teammemberid = "";
                String stcimage = "";
                String membername = "";
                // Team members are joined with pipes in list order. Each builder gets a leading
                // pipe per member, and substring(1) drops the first one. For example, StcNo values
                // A1 and B2 give |A1|B2, which is sent as A1|B2. With no team, all four fields are
                // empty strings.
                if (teamList.size() > 0) {


                    for (int i = 0; i < teamList.size(); i++) {

                        StcNo.append("|").append(teamList.get(i).getStc_no());//stc
                        TeamMemberID.append("|").append(teamList.get(i).getMemberId());
                        String image = teamList.get(i).getStc_image();
                        // Images given as http or https addresses are downloaded and sent as
                        // Base64 text; any other value is passed on unchanged.
                        if (image.toLowerCase().startsWith("https://") || image.toLowerCase().startsWith("http://")
                                || image.toLowerCase().contains("http://") || image.toLowerCase().contains("https://")) {
                            image=convertUrlToBase64(image);
                        }

                        StcImage.append("|").append(image); //image


                        MemberName.append("|").append(teamList.get(i).getName());//name
                    }
                    Stc_no = StcNo.substring(1);
                    teammemberid = TeamMemberID.substring(1);

                    stcimage = StcImage.substring(1);
                    membername = MemberName.substring(1);
                }

                params.put("StcNo", Stc_no);//stc
                params.put("TeamMemberID", teammemberid);
                params.put("StcImage", stcimage);
                params.put("MemberName", membername);//name

                // Dates are reordered from day-first to month-first for the request, using the
                // input and output patterns given to DateUtils.changeDateFormat.
                String startdateTime = DateUtils.changeDateFormat("dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", ProbableStartDate);
                String enddateTime = DateUtils.changeDateFormat("dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", ProbableEndDate);
                params.put("StartDateTime", startdateTime);
                params.put("EndDateTime", enddateTime);

                params.put("NearestCngPngID", ControlRoomID);
                params.put("NearestHospitalMobNo", nearest_hospital.getText().toString());

                params.put("Lat", Latitude);
                params.put("Lng", Longitude);
                params.put("RoleType", PreferenceUtil.getInstance(context).getRoleType());

                LogUtil.logText( context,"request at detailpermit(method 8):- "+params);

                PreferenceUtil.getInstance(context).setPermitFormData(params);
            } catch (Exception e) {
                e.printStackTrace();
            }


            Intent intent = new Intent(context, CheckListNewActivity.class);
            intent.putExtra("ControlRoomID", ControlRoomID);

            intent.putExtra("Permit_Current_Status", Permit_Current_Status);
            intent.putExtra("PermitType", PermitType);
            intent.putExtra("MenuSelected", Permit_Menu_Selected);
            // Reviewers and issuers see a permit that is pending with, or approved by, a reviewer
            // as Pending on the checklist screen. All other statuses and roles pass the current
            // status through unchanged.
            if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Reviewer") || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer")) {
                if (Permit_Current_Status.equalsIgnoreCase("Pending with Reviewer")) {
                    intent.putExtra("permit_status", "Pending");
                } else if (Permit_Current_Status.equalsIgnoreCase("Approved by Reviewer")) {
                    intent.putExtra("permit_status", "Pending");
                } else {
                    intent.putExtra("permit_status", Permit_Current_Status);
                }
            } else {
                intent.putExtra("permit_status", Permit_Current_Status);
            }
            // Unlike the request fields, this name list keeps a trailing pipe, for example X|Y|
            // for two members, and is empty when there is no team.
            String teamNames = "";
            if (teamList.size() > 0) {
                for (int i = 0; i < teamList.size(); i++) {
                    teamNames += teamList.get(i).getName() + "|";
                }
            }

            intent.putExtra("permit_id", PermitID);
            intent.putExtra("category", Category);
            intent.putExtra("latitude", Latitude);
            intent.putExtra("longitude", Longitude);
            intent.putExtra("Permittype", PermitType);
            intent.putExtra("WorkStatus", WorkStatus);
            intent.putExtra("JobId", JobId);
            intent.putExtra("membername", teamNames);
            intent.putExtra("action", "details");
            intent.putExtra("Comments", requester_coments_Value.getText().toString().trim());
            startActivity(intent);

        } else if(!Permit_Menu_Selected.equalsIgnoreCase("PhysicalPermit")){
            Toast.makeText(context, "No Checklist Found", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Downloads the image at url, re-encodes it as JPEG at quality 100 and returns the bytes as
     * Base64 with default flags, which insert line breaks. Any failure, including a stream
     * BitmapFactory cannot decode, returns an empty string.
     */
    public String convertUrlToBase64(String url) {
        String base64 = "";
        try {
            URL newurl = new URL(url);
            Bitmap bitmap = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            base64 = Base64.encodeToString(b,Base64.DEFAULT);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return base64;
    }
    /**
     * Opens a map view at the permit's stored Latitude and Longitude through an ACTION_VIEW intent
     * on a maps query URI, leaving the choice of app to the system.
     */
    private void navi() {

        String uri = "http://maps.google.com/maps?q=loc:" + Latitude + "," + Longitude;

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));

        context.startActivity(intent);
    }

    /**
     * Binds every view used by this screen and routes their clicks to onClick. The heading text is
     * fixed here and does not change per permit.
     */
    private void findids() {
        feedback = findViewById(R.id.feedback);
        assignto = findViewById(R.id.assignto);
        physical_layout = findViewById(R.id.physical_layout);
        workpermitno = findViewById(R.id.workpermitno);
        issuer= findViewById(R.id.issuer);
        reviewer= findViewById(R.id.reviewer);
        noofperson= findViewById(R.id.noofperson);

        close_permit_issuer= findViewById(R.id.close_permit_issuer);

        img_location = findViewById(R.id.img_location);
        imageView25 = findViewById(R.id.imageView25);
        imageView26 = findViewById(R.id.imageView26);
        pdf = findViewById(R.id.pdf);
        editbtn = findViewById(R.id.edit);
        permit_id = findViewById(R.id.permit_id);
        heading = findViewById(R.id.heading);
        back = findViewById(R.id.back);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        work_type = findViewById(R.id.work_type);
        permit_type = findViewById(R.id.permit_type);
        department = findViewById(R.id.department);
        reason = findViewById(R.id.reason);
        control_room = findViewById(R.id.control_room);
        location = findViewById(R.id.location);
        team_detail = findViewById(R.id.team_detail);
        start_date = findViewById(R.id.start_date);
        start_time = findViewById(R.id.start_time);
        end_date = findViewById(R.id.end_date);
        end_time = findViewById(R.id.end_time);
        emp = findViewById(R.id.emp);
        nearest_control_room = findViewById(R.id.nearest);
        nearest_hospital = findViewById(R.id.nearest_hsp);
        checklist_layout = findViewById(R.id.checklist_layout);
        requester_coments_Value = findViewById(R.id.requester_coments_Value);
        comments_layout = findViewById(R.id.comments_layout);
        layout_team = findViewById(R.id.layout_team);
        activity_log = findViewById(R.id.activity_log);
        start_permit = findViewById(R.id.start_permit);
        close_permit = findViewById(R.id.close_permit);
        upload_progress = findViewById(R.id.upload_progress);
        extension = findViewById(R.id.extension);
        requester_layout = findViewById(R.id.requester_layout);
        close_reject_extend = findViewById(R.id.close_reject_extend);
        suspend = findViewById(R.id.suspend);
        optout = findViewById(R.id.optout);
        extension_type = findViewById(R.id.extension_type);
        extension_start_time = findViewById(R.id.extension_start_time);
        extension_end_time = findViewById(R.id.extension_end_time);
        extension_layout = findViewById(R.id.extension_layout);
        extension_start_layout = findViewById(R.id.extension_start_layout);
        extension_end_layout = findViewById(R.id.extension_end_layout);

        approve_extension = findViewById(R.id.approve_extension);
        decline_extension = findViewById(R.id.decline_extension);

        feedback.setOnClickListener(this);
        assignto.setOnClickListener(this);
        img_location.setOnClickListener(this);
        imageView25.setOnClickListener(this);
        imageView26.setOnClickListener(this);
        approve_extension.setOnClickListener(this);
        decline_extension.setOnClickListener(this);
        back.setOnClickListener(this);
        layout_team.setOnClickListener(this);
        activity_log.setOnClickListener(this);
        start_permit.setOnClickListener(this);
        close_permit.setOnClickListener(this);
        upload_progress.setOnClickListener(this);
        extension.setOnClickListener(this);
        checklist_layout.setOnClickListener(this);
        comments_layout.setOnClickListener(this);
        suspend.setOnClickListener(this);
        optout.setOnClickListener(this);
        editbtn.setOnClickListener(this);
        pdf.setOnClickListener(this);
        close_permit_issuer.setOnClickListener(this);
        heading.setText(getResources().getString(R.string.permit_details));
    }

    /**
     * Applies role-specific visibility after getDetails. The switch compares role names exactly,
     * case included, unlike the equalsIgnoreCase checks elsewhere, so a role spelled differently
     * matches no case and changes nothing. Physical permits finally hide the requester actions,
     * suspend and opt-out whatever the role.
     */
    public void initValue() {
        switch (PreferenceUtil.getInstance(context).getRoleType()) {
            // Requesters on a running permit get the progress, extension and close actions unless
            // it is suspended or revoked. On an approved permit only the start button may show,
            // and only while WorkStatus is empty.
            case "Requester":
                if (Permit_Menu_Selected.equalsIgnoreCase("Work in Progress") || Permit_Menu_Selected.equalsIgnoreCase("WorkinProgress")) {
                    start_permit.setVisibility(View.GONE);
                    if (Permit_Current_Status.equalsIgnoreCase("suspended") || Permit_Current_Status.equalsIgnoreCase("revoked")) {
                        upload_progress.setVisibility(View.GONE);
                        extension.setVisibility(View.GONE);
                        close_permit.setVisibility(View.GONE);
                        requester_layout.setVisibility(View.GONE);
                    } else {
                        upload_progress.setVisibility(View.VISIBLE);
                        extension.setVisibility(View.VISIBLE);
                        close_permit.setVisibility(View.VISIBLE);
                        requester_layout.setVisibility(View.VISIBLE);
                    }
                } else if (Permit_Menu_Selected.equalsIgnoreCase("Approved")) {
                    if (WorkStatus.equalsIgnoreCase("")) {
                        start_permit.setVisibility(View.VISIBLE);
                    }
                    upload_progress.setVisibility(View.GONE);
                    extension.setVisibility(View.GONE);
                    close_permit.setVisibility(View.GONE);
                    requester_layout.setVisibility(View.VISIBLE);
                } else {
                    requester_layout.setVisibility(View.GONE);
                }
                feedback.setVisibility(View.GONE);
                optout.setVisibility(View.GONE);
                break;
            // Issuers can suspend running work and can close revoked permits through
            // close_permit_issuer, which is also disabled when hidden.
            case "Issuer":
                //suspend
                Log.e("Permit_Menu_Selected", Permit_Menu_Selected);
                if (Permit_Menu_Selected.equalsIgnoreCase("Work in Progress") || Permit_Menu_Selected.equalsIgnoreCase("WorkinProgress")) {
                    suspend.setVisibility(View.VISIBLE);
                }

                requester_layout.setVisibility(View.GONE);
                if (Permit_Menu_Selected.equalsIgnoreCase("Revoked") || Permit_Menu_Selected.contains("Revoked")) {
                    close_permit_issuer.setVisibility(View.VISIBLE);
                    close_permit_issuer.setEnabled(true);
                } else {
                    close_permit_issuer.setEnabled(false);
                    close_permit_issuer.setVisibility(View.GONE);
                }
                // Reads a static field of PermitListingActivity, so the value is whatever that
                // screen last set. The assign button is hidden when it reads Completion review by
                // reviewer.
                if (PermitListingActivity.selected_status_actual.equalsIgnoreCase("Completion review by reviewer")) {


                    assignto.setVisibility(View.GONE);
                }
                optout.setVisibility(View.GONE);
                break;
            // Reviewers get opt-out on pending permits, suspend on running ones, and feedback with
            // opt-out when completion awaits approval. On an approved permit the opt-out button is
            // relabelled Review, which onClick uses to open AssignReviewActivity instead.
            case "Reviewer":
                if (Permit_Menu_Selected.equalsIgnoreCase("Pending")) {
                    optout.setVisibility(View.VISIBLE);
                }
                else if (Permit_Current_Status.equalsIgnoreCase("Work in Progress") || Permit_Menu_Selected.equalsIgnoreCase("WorkinProgress")) {
                    suspend.setVisibility(View.VISIBLE);
                }
                requester_layout.setVisibility(View.GONE);
                if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Approval for Completion")) {
                    feedback.setVisibility(View.VISIBLE);
                    optout.setVisibility(View.VISIBLE);
                } else {
                    feedback.setVisibility(View.GONE);
                }
                if (Permit_Current_Status.equalsIgnoreCase("Approved")) {
                    optout.setVisibility(View.VISIBLE);
                    optout.setText("Review");
                }
                break;
            // These roles only view the permit, with the requester, feedback and opt-out actions
            // hidden.
            case "Zonal Incharge":
            case "DGM":
            case "HOD":
            case "Officer":
                requester_layout.setVisibility(View.GONE);
                feedback.setVisibility(View.GONE);
                optout.setVisibility(View.GONE);

                break;

        }

        // Matches PhysicalPermit exactly, case included.
        if (Permit_Menu_Selected.equals("PhysicalPermit")) {
            requester_layout.setVisibility(View.GONE);
            suspend.setVisibility(View.GONE);

            optout.setVisibility(View.GONE);

        }
    }

    /**
     * Central tap handler for the views registered in findids, dispatching on view ID.
     */
    @Override
    public void onClick(View v) {


        // For example, a second tap 600 ms after the last handled one is dropped, while one 1000
        // ms or more later is handled and becomes the new reference time.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();


        if (v.getId() == R.id.img_location) {
            // Opening the map, starting a permit and closing a permit check connectivity first and
            // show the no-internet dialog otherwise.
            if (CheckInternetUtil.isConnected(context)) {
                navi();
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.layout_team) {
            Intent intent = new Intent(context, ViewTeamActivity.class);
            // teamList goes into the intent as a Serializable extra, so the Team items must be
            // serializable.
            intent.putExtra("teamList", teamList);
            startActivity(intent);
        } else if (v.getId() == R.id.activity_log) {
            // Opens the log only when the last load found real entries; otherwise a toast says
            // there are no logs.
            if (log_received.equals("yes")) {
                Intent intent = new Intent(context, ActivityLogActivity.class);
                intent.putExtra("logList", logList);
                startActivity(intent);
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_logs), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.start_permit) {
            if (CheckInternetUtil.isConnected(context)) {
                startPermit();
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        } else if (v.getId() == R.id.close_permit) {
            if (CheckInternetUtil.isConnected(context)) {

                // Closing a permit and uploading progress share AddingCommentsWithPhotoActivity
                // and differ only by actiontype, close or update; both pass the device
                // coordinates.
                Intent intent = new Intent(context, AddingCommentsWithPhotoActivity.class);
                intent.putExtra("permit_id", PermitID);
                intent.putExtra("permit_status", Permit_Menu_Selected);
                intent.putExtra("lat",lat);
                intent.putExtra("long",longi);
                intent.putExtra("actiontype", "close");
                startActivity(intent);
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        }
        else if (v.getId() == R.id.close_permit_issuer) {
            // Closes a revoked permit through AddingCommentsActivity. The response ID comes from
            // the first log entry, so the log must not be empty.
            Intent intent = new Intent(context, AddingCommentsActivity.class);
            intent.putExtra("purpose", "suspend");
            intent.putExtra("permit_id", PermitID);
            intent.putExtra("permitType", PermitType);
            intent.putExtra("functiontype", "close_reject");
            intent.putExtra("iscomplete", "yes");
            intent.putExtra("responseId", logList.get(0).getResponseID());
            startActivity(intent);
        }

        else if (v.getId() == R.id.extension) {

            // The displayed end date is reformatted and parsed, then compared with today both as
            // dd/MM/yyyy text and as a Date. The extension screen opens when the end date is today
            // or earlier; a later end date shows a dialog instead.
            String enddateFormatDate = DateUtils.changeDateFormat("dd/MM/yyyy", "dd/MM/yyyy hh:mm", end_date.getText().toString());

            Date currentCalenderDate = Calendar.getInstance().getTime();
            Date enddateDate = DateUtils.getCalendarDate("dd/MM/yyyy", enddateFormatDate);
            String enddateDateDate1 = DateUtils.convertLongDateToStringDDMMYYYY(enddateDate.getTime());
            String currentDateDate1 = DateUtils.convertLongDateToStringDDMMYYYY(currentCalenderDate.getTime());
            if (enddateDateDate1.equalsIgnoreCase(currentDateDate1) || enddateDate.before(currentCalenderDate)) {
                Intent intent = new Intent(context, SeekExtensionActivity.class);
                intent.putExtra("permit_id", PermitID);
                intent.putExtra("permitType", PermitType);
                startActivity(intent);
            } else {
                DialogUtil.showDialogOK(null, "Extension can be applied before end date", context);
            }

        } else if (v.getId() == R.id.upload_progress) {
            Intent intent = new Intent(context, AddingCommentsWithPhotoActivity.class);
            intent.putExtra("permit_id", PermitID);
            intent.putExtra("permit_status", Permit_Menu_Selected);
            intent.putExtra("lat",lat);
            intent.putExtra("long",longi);
            intent.putExtra("actiontype", "update");
            startActivity(intent);
        } else if (v.getId() == R.id.comments_layout) {
            if (log_received.equals("yes")) {
                Intent intent = new Intent(context, UserCommentActivity.class);
                intent.putExtra("userCommentList", logList);
                startActivity(intent);
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_logs), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.suspend) {
            Intent intent = new Intent(context, AddingCommentsActivity.class);
            intent.putExtra("purpose", "suspend");
            intent.putExtra("permit_id", PermitID);
            intent.putExtra("permitType", PermitType);
            intent.putExtra("functiontype", "Suspend");
            startActivity(intent);
        } else if (v.getId() == R.id.optout) {


            // Only initValue sets the Review label, for reviewers on an approved permit. Any other
            // opt-out tap opens AddingCommentsActivity with functiontype optout.
            if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Reviewer") && (optout.getText().toString().equals("Review"))) {
                Intent intent = new Intent(context, AssignReviewActivity.class);
                intent.putExtra("ControlRoomID", ControlRoomID);
                intent.putExtra("PermitID", PermitID);
                intent.putExtra("PermitType", PermitType);
                intent.putExtra("latitude", Latitude);
                intent.putExtra("longitude", Longitude);
                intent.putExtra("responseId", logList.get(0).getResponseID());
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, AddingCommentsActivity.class);
                intent.putExtra("purpose", "suspend");
                intent.putExtra("permit_id", PermitID);
                intent.putExtra("permitType", PermitType);
                intent.putExtra("functiontype", "optout");
                startActivity(intent);
            }

        } else if (v.getId() == R.id.edit) {

            // Sends the filled permitFormData with the current status and comments so that
            // PermitRFormActivity can edit the permit.
            if (permitFormData != null) {
                Intent intent = new Intent(context, PermitRFormActivity.class);
                intent.putExtra("permit_status", Permit_Current_Status);
                intent.putExtra("permit_id", PermitID);
                intent.putExtra("permit_details", permitFormData);
                intent.putExtra("JobId", JobId);
                intent.putExtra("Comments", "" + requester_coments_Value.getText().toString());
                startActivity(intent);
            }

        } else if (v.getId() == R.id.approve_extension) {
            // The tapped decision button is highlighted green and the other two are reset to
            // white; decline and assign do the same with red and yellow.
            assignto.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            approve_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripplegreen));
            decline_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            if (CheckInternetUtil.isConnected(context)) {
                // The button text selects the action. Accept on a completion request opens the
                // close screen with iscomplete yes, Approve Extension sends status 1 directly, and
                // any other text does nothing.
                if (approve_extension.getText().toString().equalsIgnoreCase("accept")) {
                    if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Approval for Completion")) {
                        Intent intent = new Intent(context, AddingCommentsActivity.class);
                        intent.putExtra("purpose", "suspend");
                        intent.putExtra("permit_id", PermitID);
                        intent.putExtra("functiontype", "close_reject");
                        intent.putExtra("permitType", PermitType);
                        intent.putExtra("iscomplete", "yes");
                        intent.putExtra("responseId", logList.get(0).getResponseID());

                        startActivity(intent);
                    }

                } else if (approve_extension.getText().toString().equalsIgnoreCase("Approve Extension")) {
                    approveExtension("1");//Approve Extension
                }

            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        } else if (v.getId() == R.id.decline_extension) {
            assignto.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            approve_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            decline_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripplered));
            if (CheckInternetUtil.isConnected(context)) {
                // Reject on a completion request opens the close screen with iscomplete no, while
                // any text other than reject sends status 2 to reject the extension.
                if (decline_extension.getText().toString().equalsIgnoreCase("reject")) {
                    if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Approval for Completion")) {
                        Intent intent = new Intent(context, AddingCommentsActivity.class);
                        intent.putExtra("purpose", "suspend");
                        intent.putExtra("permit_id", PermitID);
                        intent.putExtra("permitType", PermitType);
                        intent.putExtra("functiontype", "close_reject");
                        intent.putExtra("iscomplete", "no");
                        intent.putExtra("responseId", logList.get(0).getResponseID());

                        startActivity(intent);
                    }
                } else {
                    approveExtension("2");//Reject Extension
                }
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        } else if (v.getId() == R.id.pdf) {
            loadPdf();
        } else if (v.getId() == R.id.imageView25) {
            // Both emergency icons dial only a non-blank number; otherwise they show a dialog
            // saying the number is invalid.
            if (!nearest_control_room.getText().toString().trim().equalsIgnoreCase("")) {

                makeACall(nearest_control_room.getText().toString());
            } else {
                DialogUtil.showDialogOK("Alert!", "Invalid Mobile no", context);
            }

        } else if (v.getId() == R.id.imageView26) {
            if (!nearest_hospital.getText().toString().trim().equalsIgnoreCase("")) {
                makeACall(nearest_hospital.getText().toString());
            } else {
                DialogUtil.showDialogOK("Alert!", "Invalid Mobile No", context);
            }

        } else if (v.getId() == R.id.assignto) {
            assignto.setBackground(ContextCompat.getDrawable(context, R.drawable.rippleyellow));
            approve_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            decline_extension.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_white));
            // Extension requests are assigned through AssignOfficerActivity; every other case goes
            // to AssignActivity.
            if (Permit_Menu_Selected.equalsIgnoreCase("Awaiting Extension")) {
                Intent intent = new Intent(context, AssignOfficerActivity.class);
                intent.putExtra("ControlRoomID", ControlRoomID);
                intent.putExtra("PermitID", PermitID);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(context, AssignActivity.class);
                intent.putExtra("ControlRoomID", ControlRoomID);
                intent.putExtra("PermitID", PermitID);
                startActivity(intent);
            }


        } else if (v.getId() == R.id.feedback) {
            // Feedback opens the reviewer screen with the permit's stored coordinates and the
            // first log entry's response ID, so the log must not be empty.
            Intent intent = new Intent(context, AssignReviewActivity.class);
            intent.putExtra("ControlRoomID", ControlRoomID);
            intent.putExtra("PermitID", PermitID);
            intent.putExtra("PermitType", PermitType);
            intent.putExtra("latitude", Latitude);
            intent.putExtra("longitude", Longitude);
            intent.putExtra("responseId", logList.get(0).getResponseID());
            startActivity(intent);
        }
    }


    /**
     * Hands the PDF path from the server to PDF_ViewActivity; the icon is visible only when that
     * path is non-empty.
     */
    private void loadPdf() {
        Intent intent = new Intent(context, PDF_ViewActivity.class);
        intent.putExtra("PATH", PDF);
        startActivity(intent);
    }

    /**
     * Repeats the location setup from onCreate once both permissions are granted. A partial grant
     * or a cancelled request leaves location off, and lat and longi keep their 0.0 defaults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length == mPermission.length) {
            // If request is cancelled, the result arrays are empty.
            boolean permissionToAccess = true;
            // The first denial ends the check, so location starts only if every permission was
            // granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionToAccess = false;
                    break;
                }
            }

            if (permissionToAccess) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(DetailPermitActivity.this);
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10 * 1000); // 10 seconds
                locationRequest.setFastestInterval(2 * 1000); // 2 seconds

                // Same callback logic as in onCreate: overwrite the coordinates on each fix and
                // stop once accuracy is 20 metres or better.
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                float accuracy = location.getAccuracy();
                                lat = String.valueOf(location.getLatitude());
                                longi = String.valueOf(location.getLongitude());

                                if (mFusedLocationClient != null) {
                                    if (accuracy <= 20) {
                                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                }
                            }
                        }
                    }
                };
                // As in onCreate, an accurate cached fix is used at once, and live updates are
                // requested in either case.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    if (location != null && location.getAccuracy() <= 20) {
                        lat = String.valueOf(location.getLatitude());
                        longi = String.valueOf(location.getLongitude());
                    } else {
                        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                });

                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }

        }
    }
}
