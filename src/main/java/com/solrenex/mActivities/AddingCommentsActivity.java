/*
 * Collects a comment on a permit, requires the terms checkbox to be ticked, and sends it to the
 * server's mobilelistener.aspx endpoint as one of four requests chosen from intent extras.
 * onCreate reads the extras and binds the views. It starts GPSTracker once both location
 * permissions are granted, either at once or after the permission prompt. A submit click validates
 * the input and routes to addComments, suspendApi, submitForm or approveCompleteorNot. Each of
 * these shows a blocking progress dialog, reads the first element of the JSON "Data" array, and
 * shows its Response text. Two location pairs are kept: lat/longi from the tracker feed
 * addComments, and latitude/longitude from AppMCGeoActivity feed submitForm.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mLayout.AppMCGeoActivity;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.GPSTracker;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the back and submit buttons; findids registers it on
 * both.
 */
public class AddingCommentsActivity extends AppCompatActivity implements View.OnClickListener {
    EditText comments;
    TextView heading;
    Button submit;
    Context context = this;
    ImageView back;
    CheckBox checkBox;
    WebView terms_webview;
    /**
     * Mirrors the terms checkbox through the listener set in findids. It starts false, so submit
     * is refused until the box is ticked and still ticked at click time.
     */
    private boolean checked_status;
    /**
     * Shared by suspendApi, addComments and approveCompleteorNot. Each call replaces it with a new
     * dialog, and their callbacks dismiss whatever the field holds at that moment.
     */
    ProgressDialog pd;
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as coarse and
     * grantResults[1] as fine.
     */
    String[] mPermission = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    GPSTracker tracker;
    /**
     * Tracker coordinates as strings, sent by addComments. They stay "0.0" until a reading with
     * both values nonzero is taken.
     */
    private String lat = "0.0";
    private String longi = "0.0";
    /**
     * Filled from intent extras in getIntentData. A purpose of "suspend" switches onClick to the
     * functiontype routing; any other value sends addComments.
     */
    private String purpose="";
    private String permit_id = "";
    /**
     * Set from a successful addComments reply just before the activity finishes.
     */
    private String ResponseID = "";
    private String permitType = "";
    /**
     * Coordinates from AppMCGeoActivity, set once in findids and sent by submitForm; both are
     * "0.0" when no location is returned.
     */
    String latitude, longitude;
    Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding_comments);
        // getIntentData has to run before findids, because findids reads permitType to choose the
        // terms page.
        getIntentData();
        findids();

        // Tracking starts only when both fine and coarse permissions are granted. Otherwise the
        // prompt is shown, and onRequestPermissionsResult repeats these same steps after the user
        // answers.
        if (ActivityCompat.checkSelfPermission(AddingCommentsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(AddingCommentsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            tracker = new GPSTracker(AddingCommentsActivity.this);
            tracker.startUsingGPS();
            if(tracker.canGetLocation()) {
                if(tracker==null){
                    tracker = new GPSTracker(context);
                    tracker.startUsingGPS();
                }
                // A reading of exactly 0.0 in either coordinate counts as no fix. lat and longi
                // then keep their previous values ("0.0" at start), and only a toast is shown.
                if(tracker!=null && tracker.getLatitude()!=0.0 && tracker.getLongitude()!=0.0){
                    lat = String.valueOf(tracker.getLatitude());
                    longi = String.valueOf(tracker.getLongitude());
                }else{
                    Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                }

            } else {
                // When the tracker reports it cannot get a location, it shows its settings alert
                // and lat/longi are left unchanged.
                tracker.showSettingsAlert();
            }
        } else {
            ActivityCompat.requestPermissions(AddingCommentsActivity.this, mPermission, REQUEST_CODE_PERMISSION);
        }
    }
    /**
     * Sends the comment as a suspension of permit_id (method 23, PermitStatus Suspended). The
     * activity stays open after the reply, which appears as a dashboard dialog on success or as a
     * toast otherwise.
     */
    private void suspendApi(String remarks) {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // The remarks go as a request parameter, which loopj encodes whole. The other values are
        // concatenated into the query as they are.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx" + "?method=23&v=alexdoe" + "&userid=" + PreferenceUtil.getInstance(context).getUser_id() + "&permitid=" + permit_id + "&PermitStatus=Suspended" + 
        "&roleType="+PreferenceUtil.getInstance(context).getRoleType();
        Log.e("url", url);
        Constants.getClient().get(context, url, new RequestParams("remarks", remarks), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismissed first, so the non-cancelable dialog closes even when parsing the body
                // fails below.
                pd.dismiss();
                try {
                    // The body is decoded as UTF-8 regardless of any charset the response
                    // declares.
                    String responseObject = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("suspendResp", responseObject + " -");
                    JSONObject dataObject = new JSONObject(responseObject);
                    JSONArray dataArray = dataObject.getJSONArray("Data");
                    // Only the first element of "Data" is read. A Status of "1" (any case) means
                    // success, and Response is shown either way. An empty array or missing key
                    // throws, and the exception is shown.
                    if (dataArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDashboardEvents(dataArray.getJSONObject(0).getString("Response"), AddingCommentsActivity.this);
                    } else {

                        Toast.makeText(context, dataArray.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The failure path also dismisses pd, so the dialog closes whether the request
                // succeeds or fails, and the raw error text is shown.
                pd.dismiss();
                error.printStackTrace();
                Log.e("suspendFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Reads three extras from the launching intent. An extra that is absent sets its field to
     * null, replacing the empty-string default.
     */
    private void getIntentData() {
        purpose = getIntent().getStringExtra("purpose");
        permit_id = getIntent().getStringExtra("permit_id");
        permitType = getIntent().getStringExtra("permitType");
    }

    /**
     * Records the notes as a Work In Progress update (method 14) with the tracker coordinates. On
     * Status "1" the activity closes; otherwise it stays open with the comment intact, so the user
     * can retry.
     */
    private void addComments(String notes) {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // Notes goes as a request parameter. Lat and lng come from the tracker and are "0.0" when no fix was
        // obtained.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx" + "?method=14&v=alexdoe" + "&userid=" + PreferenceUtil.getInstance(context).getUser_id() + "&permitid=" + permit_id + "&PermitStatus=Work%20In%20Progress" +"&Lat="+lat+"&lng="+longi;
        Log.e("url", url);
        Constants.getClient().get(context, url, new RequestParams("Notes", notes), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.dismiss();
                try {
                    String responseObject = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("addCommentsResp", responseObject + " -");
                    JSONObject dataObject = new JSONObject(responseObject);
                    JSONArray dataArray = dataObject.getJSONArray("Data");
                    if (dataArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDashboardEvents(dataArray.getJSONObject(0).getString("Response"), AddingCommentsActivity.this);
                        // ResponseID is read after the dialog has been requested. If the key is
                        // missing, the exception skips finish() and a toast shows the error
                        // instead.
                        ResponseID = dataArray.getJSONObject(0).getString("ResponseID");
                        finish();
                    } else {
                        pd.dismiss();
                        Toast.makeText(context, dataArray.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("addCommentsFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Binds the views, wires the listeners, takes the one-time location used by submitForm, and
     * loads the terms page that matches permitType.
     */
    private void findids() {
        comments =  findViewById(R.id.comments);
        heading =  findViewById(R.id.heading);
        back =  findViewById(R.id.back);

        submit =  findViewById(R.id.submit);
        checkBox =  findViewById(R.id.checkBox);
        terms_webview = findViewById(R.id.terms_webview);
        heading.setText(getResources().getString(R.string.add_comments));
        back.setOnClickListener(this);
        submit.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked_status = isChecked;
            }
        });
        mLocation = null;
        // The location is read only here. latitude and longitude therefore reflect where the
        // device was when the screen was created, not when submit is pressed.
        mLocation = AppMCGeoActivity.getCurrentLocation(null);//current location

        if (mLocation != null) {
            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();
            this.latitude = String.valueOf(latitude);
            this.longitude = String.valueOf(longitude);
        } else {
            this.latitude = String.valueOf(0.0);
            this.longitude = String.valueOf(0.0);
        }
        // The match ignores case: "hot" or "HOT" loads hot_terms.html, and any other value,
        // including "Cold", loads cold_terms.html.
        if(permitType.equalsIgnoreCase("Hot"))
        {
            terms_webview.loadUrl("file:///android_asset/hot_terms.html");
        }
        else
        {
            terms_webview.loadUrl("file:///android_asset/cold_terms.html");
        }

    }


    @Override
    public void onClick(View v) {
        // The checks run in order: non-empty comment, then the ticked box, then connectivity. Each
        // failed check shows one message about the first unmet condition and sends nothing.
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.submit) {
            // Only the length is tested, so a comment of spaces alone passes.
            if (comments.getText().length() == 0) {
                Toast.makeText(context, "Please enter your comments.", Toast.LENGTH_LONG).show();
            } else if (!checked_status) {
                Toast.makeText(context, "Please agree to terms and conditions.", Toast.LENGTH_LONG).show();
            } else {
                // For purpose "suspend" the functiontype extra picks the request. When that extra
                // is absent or matches none of suspend, optout or close_reject (any case), nothing
                // is sent.
                if(purpose.equals("suspend")){
                    if (CheckInternetUtil.isConnected(context)) {
                        if(getIntent().hasExtra("functiontype")){
                            if(getIntent().getStringExtra("functiontype").equalsIgnoreCase("suspend")){
                                suspendApi(comments.getText().toString());
                            }else if(getIntent().getStringExtra("functiontype").equalsIgnoreCase("optout")){
                                // Disabled to block a second opt-out post while one is pending.
                                // Both submitForm callbacks enable it again.
                                submit.setEnabled(false);
                                submitForm();
                            }else if(getIntent().getStringExtra("functiontype").equalsIgnoreCase("close_reject")){
                                // close_reject without an iscomplete extra sends nothing.
                                // iscomplete "yes" (any case) sends approval "1" with Complete;
                                // any other value, such as "no", sends "2" with Work In Progress.
                                if(getIntent().hasExtra("iscomplete"))
                                {
                                    if(getIntent().getStringExtra("iscomplete").equalsIgnoreCase("yes")){
                                        approveCompleteorNot("1","Complete");
                                    }else {
                                        approveCompleteorNot("2","Work In Progress");
                                    }
                                }
                            }
                        }
                    } else {
                        DialogUtil.showNoInternetDialog(context);
                    }

                }else{
                    if (CheckInternetUtil.isConnected(context)) {
                        addComments(comments.getText().toString());
                    } else {
                        DialogUtil.showNoInternetDialog(context);
                    }
                }

            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length == mPermission.length) {
            // Both entries must be granted. Granting only coarse location leaves lat/longi at
            // "0.0", so addComments sends zero coordinates.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                tracker = new GPSTracker(AddingCommentsActivity.this);
                tracker.startUsingGPS();
                if(tracker.canGetLocation()){
                    if(tracker==null){
                        tracker = new GPSTracker(context);
                        tracker.startUsingGPS();
                    }
                    if(tracker!=null && tracker.getLatitude()!=0.0 && tracker.getLongitude()!=0.0){
                        lat = String.valueOf(tracker.getLatitude());
                        longi = String.valueOf(tracker.getLongitude());
                    }else{
                        Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    tracker.showSettingsAlert();
                }
            }
        }
    }

    /**
     * Posts an Opt Out status change (method 19) as form parameters, with the checklist, photo,
     * signature and review fields empty and AssignTo "0". It uses its own local progress dialog,
     * not the shared pd.
     */
    private void submitForm() {
        final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Please wait");
        progressBar.show();
        progressBar.setCancelable(false);

        String pURL = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";
        RequestParams params = new RequestParams();
        params.put("method", "19");
        params.put("PermitID", permit_id);
        params.put("v", AppApiKey.getAPIKey());
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("PermitChecklistID", "");
        params.put("Status", "");
        params.put("CheckListRemark","");
        params.put("Photos", "");
        params.put("AssignTo", "0");
        params.put("PermitStatus", "Opt Out");
        params.put("Comments", comments.getText().toString());
        // These are the findids coordinates from AppMCGeoActivity, not the tracker's lat/longi.
        params.put("Lat", latitude);
        params.put("Lng", longitude);
        params.put("Signature", "");
        params.put("RoleType", PreferenceUtil.getInstance(context).getRoleType());
        params.put("SiteReview", "");

        Constants.getClient().post(context, pURL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                progressBar.dismiss();
                // Re-enabled before parsing, so a malformed reply still lets the user submit
                // again.
                submit.setEnabled(true);
                try {
                    String responseObject = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject dataObject = new JSONObject(responseObject);
                    JSONArray dataArray = dataObject.getJSONArray("Data");
                    JSONObject jsonObject =dataArray.getJSONObject(0);
                    // A non-"1" Status shows an OK dialog instead of a toast, so the server's
                    // message stays until dismissed.
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDashboardEvents(dataArray.getJSONObject(0).getString("Response"), AddingCommentsActivity.this);
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }

                } catch (Exception e) {
                    // Any parse problem, such as an empty Data array or a non-JSON body, is
                    // reported with the same text as a network failure.
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                progressBar.dismiss();
                submit.setEnabled(true);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });

    }
    /**
     * Answers a close request (method 25) for the response named by the "responseId" extra. For
     * example, ("1","Complete") approves the closure, and ("2","Work In Progress") sends it back.
     * The activity stays open after either reply.
     */
    private void approveCompleteorNot(String approvalStatus, String permitStatus) {

        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // ResponseID comes from the "responseId" intent extra. The remarks are read straight from
        // the comment field and go as a request parameter.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=25&v="+ AppApiKey.getAPIKey() +"&userid=" + PreferenceUtil.getInstance(context).getUser_id() + "&ResponseID="+getIntent().getStringExtra("responseId")+"&permitid="+permit_id+ "&ApprovalStatus="+approvalStatus +"&PermitStatus="+permitStatus;
    
        Log.e("url accept", url);
        Constants.getClient().get(context, url, new RequestParams("Remarks", comments.getText().toString()), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.dismiss();

                try {
                    String responseObject = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("Complete", responseObject + " -");
                    JSONObject dataObject = new JSONObject(responseObject);
                    JSONArray dataArray = dataObject.getJSONArray("Data");
                    // On success the dashboard dialog is shown; on a rejected Status the server's
                    // Response text appears in an OK dialog rather than a toast.
                    if (dataArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDashboardEvents(dataArray.getJSONObject(0).getString("Response"), AddingCommentsActivity.this);

                    } else {
                        DialogUtil.showDialogOK(null, dataArray.getJSONObject(0).getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Dismisses the shared dialog before reporting, so a failed call leaves the screen
                // usable for another attempt.
                pd.dismiss();
                error.printStackTrace();
                Log.e("approveExtensionRespFailure", error + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }
}
