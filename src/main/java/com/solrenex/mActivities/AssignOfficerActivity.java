/*
 * Lets an issuer assign a permit to two officers, one from the user's own department and one from
 * a second, fixed department, along with a comment. onCreate seeds the shared selection map and
 * starts getOfficerList; its success callback then starts getFireList, so the two lookups run one
 * after the other. Each dropdown's click handler stores its pick in the map under "user" or "fire"
 * and refuses a contact already chosen in the other slot. The submit button runs validate, which
 * needs both map entries, and then submitAssign sends both contact IDs and the comment to the
 * server.
 */
package com.solrenex.mActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mAdapters.ReviewerListAdapter;
import com.solrenex.mModels.ReviewerModel;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignOfficerActivity extends AppCompatActivity {
AutoCompleteTextView reviewer_staff,reviewer_from_fire;
TextView reset;
EditText comments;
Button submit;
Context context;
/**
 * Candidate officers for the first dropdown. The list is replaced with a fresh one on each
 * successful fetch, so entries never pile up across calls.
 */
ArrayList<ReviewerModel> arrayList = new ArrayList<>();
/**
 * Candidates for the second dropdown, filled by getFireList in the same way.
 */
ArrayList<ReviewerModel> fireList = new ArrayList<>();
    // Selected officers: "user" for the user/issuer department, "fire" for fire & safety
    HashMap<String, ReviewerModel> hashMap =new HashMap<>();
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_assign_officer);
TextView heading = findViewById(R.id.heading);
reviewer_staff = findViewById(R.id.reviewer_staff);
reviewer_from_fire = findViewById(R.id.reviewer_from_fire);
reset = findViewById(R.id.reset);
comments = findViewById(R.id.comments);
submit = findViewById(R.id.submit);
findViewById(R.id.back).setOnClickListener(view -> finish());
heading.setText("Assign To Officer");
context = this;
    // Both keys start as null. validate and the click handlers treat null as nothing chosen for
    // that slot.
    hashMap.put("user",null);
    hashMap.put("fire",null);

// Only the first lookup is started here; the second is chained from its success callback.
if (CheckInternetUtil.isConnected(context)){
getOfficerList();
}
else{
DialogUtil.showNoInternetDialog(context);
}

// Clears both the stored picks and the visible text, so validate fails again until new officers
// are chosen.
reset.setOnClickListener(view -> {
hashMap.put("user",null);
hashMap.put("fire",null);
reviewer_staff.setText("");
reviewer_from_fire.setText("");
});

// validate runs before the connectivity check, so field errors appear even when offline.
submit.setOnClickListener(view -> {
if (validate()){
if (CheckInternetUtil.isConnected(context)){
submitAssign();
}
else{
DialogUtil.showNoInternetDialog(context);
}
}
});
}

/**
 * Requests officers for the logged-in user's department (method 32, RoleType Officer), builds the
 * first dropdown from the reply and then triggers getFireList. The progress dialog cannot be
 * cancelled and is dismissed in both callbacks.
 */
private void getOfficerList() {
final ProgressDialog pd = new ProgressDialog(this);
pd.setMessage("Please Wait...");
pd.setCancelable(false);
pd.show();
RequestParams params = new RequestParams();
params.put("method", "32");
params.put("v", AppApiKey.getAPIKey());
params.put("ControlRoomID",getIntent().getStringExtra("ControlRoomID"));
params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
params.put("RoleType", "Officer");
params.put("DeptID", PreferenceUtil.getInstance(context).getDepartmentID());

// The params object is rendered into the query string here, so every value travels in the URL.
String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"+params;
Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
@Override
public void onSuccess(int i, Header[] headers, byte[] bytes) {
pd.dismiss();
String strResponse;
try {
strResponse = new String(bytes, StandardCharsets.UTF_8);
JSONObject object = new JSONObject(strResponse);
JSONArray jsonArray = object.getJSONArray("Data");
// Only the first element's Status decides success. On any other status, that element's Response
// text is shown as a toast and no list is built.
if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
arrayList = new ArrayList<>();
for (int j = 0; j < jsonArray.length(); j++) {
    JSONObject data = jsonArray.getJSONObject(j);
    // Skip the logged-in user
    if (PreferenceUtil.getInstance(context).getUser_id().equalsIgnoreCase(data.getString("ContactID"))){
      continue;
    }else{
    ReviewerModel model = new ReviewerModel();
    model.setContactID(data.getString("ContactID"));
    model.setDepartmentID(data.getString("DepartmentID"));
    model.setName(data.getString("Name"));
    model.setDepartmentID(data.getString("DepartmentID"));
    model.setDepartment(data.getString("Department"));
    model.setAddress(data.getString("Address"));
    model.setAgency(data.getString("Agency"));
    model.setControlRoom(data.getString("ControlRoom"));
    // Issuer is optional in the reply. Every other field is read with getString, which throws if
    // the field is absent and sends control to the catch block, so the dropdown gets no adapter.
    if(data.has("Issuer")){
        model.setIssuer(data.getString("Issuer"));
    }
    model.setWorkType(data.getString("WorkType"));
    arrayList.add(model);
}}

    ReviewerListAdapter adapter = new ReviewerListAdapter(context,arrayList);
    // A threshold of 0, together with the touch listener, lets the full list open without any
    // typing.
    reviewer_staff.setThreshold(0);
    reviewer_staff.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    reviewer_staff.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try{
                reviewer_staff.showDropDown();
            } catch(Exception e){
                e.printStackTrace();
            }
            // Returning false leaves the event unconsumed, so the field still takes focus and
            // places the cursor as usual.
            return false;
        }

    });
    reviewer_staff.setOnItemClickListener((adapterView, view, position, l) -> {
        // The picked row of the (possibly filtered) dropdown
        ReviewerModel picked = (ReviewerModel) adapterView.getItemAtPosition(position);
        // Example: if "fire" already holds contact 220 and 220 is picked here, the field is
        // cleared and the toast is shown; picking 105 instead stores it under "user". Contact IDs
        // are compared case-insensitively.
        if (hashMap.get("fire") != null){
            if (!hashMap.get("fire").getContactID().equalsIgnoreCase(picked.getContactID())){
                hashMap.remove("user");
            hashMap.put("user",picked);
            reviewer_staff.setText(picked.getName());
                }else{
                    reviewer_staff.setText("");
            DialogUtil.showToast("Already Added", context,false);
        }}else{
            hashMap.remove("user");
            hashMap.put("user",picked);
        reviewer_staff.setText(picked.getName());
        }
    });
} else {
DialogUtil.showToast(jsonArray.getJSONObject(0).getString("Response"),context, false);
}
} catch (Exception e) {
e.printStackTrace();
DialogUtil.showDialogOK("Alert!",e.getMessage(),context);
}
    // This runs after the try/catch, so the second lookup starts even when this reply failed to
    // parse or had a non-1 status. It is not reached from onFailure, so a network failure leaves
    // the second dropdown empty.
    getFireList();
}
@Override
public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
// Only the dialog is closed; no message is shown and the lists stay as they were.
pd.dismiss();
}
});
}

/**
 * Same request as getOfficerList except that DeptID is the fixed value "21" instead of the user's
 * department. The result fills fireList and the second dropdown, and no further request is
 * chained.
 */
private void getFireList() {
final ProgressDialog pd = new ProgressDialog(this);
pd.setMessage("Please Wait...");
pd.setCancelable(false);
pd.show();
RequestParams params = new RequestParams();
params.put("method", "32");
params.put("v", AppApiKey.getAPIKey());
params.put("ControlRoomID",getIntent().getStringExtra("ControlRoomID"));
params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
params.put("RoleType", "Officer");
params.put("DeptID", "21");

String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"+params;
Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
@Override
public void onSuccess(int i, Header[] headers, byte[] bytes) {
pd.dismiss();
String strResponse;
try {
strResponse = new String(bytes, StandardCharsets.UTF_8);
JSONObject object = new JSONObject(strResponse);
JSONArray jsonArray = object.getJSONArray("Data");
if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {

fireList = new ArrayList<>();
for (int j = 0; j < jsonArray.length(); j++) {
    JSONObject data = jsonArray.getJSONObject(j);
    // Skip the logged-in user
    if (PreferenceUtil.getInstance(context).getUser_id().equalsIgnoreCase(data.getString("ContactID"))){
        continue;
    }else{
        ReviewerModel model = new ReviewerModel();
        model.setContactID(data.getString("ContactID"));
        model.setDepartmentID(data.getString("DepartmentID"));
        model.setName(data.getString("Name"));
        model.setDepartmentID(data.getString("DepartmentID"));
        model.setDepartment(data.getString("Department"));
        model.setAddress(data.getString("Address"));
        model.setAgency(data.getString("Agency"));
        model.setControlRoom(data.getString("ControlRoom"));
        if(data.has("Issuer")){
            model.setIssuer(data.getString("Issuer"));
        }
        model.setWorkType(data.getString("WorkType"));
        fireList.add(model);
    }}

    ReviewerListAdapter adapter = new ReviewerListAdapter(context,fireList);
    reviewer_from_fire.setThreshold(0);
    reviewer_from_fire.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    reviewer_from_fire.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try{
                reviewer_from_fire.showDropDown();
            } catch(Exception e){
                e.printStackTrace();
            }
            return false;
        }

    });
    reviewer_from_fire.setOnItemClickListener((adapterView, view, position, l) -> {
        ReviewerModel picked = (ReviewerModel) adapterView.getItemAtPosition(position);
        // Mirrors the first dropdown's rule: a contact already stored under "user" cannot also be
        // stored under "fire".
        if (hashMap.get("user") != null) {
            if (!hashMap.get("user").getContactID().equalsIgnoreCase(picked.getContactID())) {
                hashMap.remove("fire");
                hashMap.put("fire", picked);
                reviewer_from_fire.setText(picked.getName());
            } else {
                reviewer_from_fire.setText("");
                DialogUtil.showToast("Already Added", context, false);
            }
        }else{
            hashMap.remove("fire");
            hashMap.put("fire", picked);
            reviewer_from_fire.setText(picked.getName());
        }
    });
} else {
DialogUtil.showToast(jsonArray.getJSONObject(0).getString("Response"),context,false);
}

} catch (Exception e) {
e.printStackTrace();
DialogUtil.showDialogOK("Alert!",e.getMessage(),context);
}
}
@Override
public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
pd.dismiss();
}
});
}

/**
 * Expects validate to have passed, because both map lookups are dereferenced directly. AssignTo
 * joins the two contact IDs with a pipe, the user-department officer first, for example "105|220".
 */
void submitAssign(){
final ProgressDialog pd = new ProgressDialog(this);
pd.setMessage("Please Wait...");
pd.setCancelable(false);
pd.show();
String assignTo =hashMap.get("user").getContactID()+"|"+hashMap.get("fire").getContactID();
RequestParams param = new RequestParams();
param.put("method", "33");
param.put("v", AppApiKey.getAPIKey());
param.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
param.put("RoleType", "Issuer");
param.put("AssignTo", assignTo);
param.put("PermitID", getIntent().getStringExtra("PermitID"));

String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"+param;
// The comment travels in a separate RequestParams passed to get. Method, key, user, AssignTo and
// permit are already in the URL built above.
Constants.getClient().get(context, url, new RequestParams("comments", comments.getText().toString()), new AsyncHttpResponseHandler() {
@Override
public void onSuccess(int i, Header[] headers, byte[] bytes) {
pd.dismiss();
String strResponse;
try {
strResponse = new String(bytes, StandardCharsets.UTF_8);
JSONObject jsonObject = new JSONObject(strResponse);
JSONArray jsonArray = jsonObject.getJSONArray("Data");
if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
    // On success, the server's Response text is shown through showDialogOkCancel with this
    // activity. On a non-1 status it is shown as an alert and the screen stays open.
    DialogUtil.showDialogOkCancel(null,jsonArray.getJSONObject(0).getString("Response"),AssignOfficerActivity.this);
} else {
    DialogUtil.showDialogOK("Alert!",jsonArray.getJSONObject(0).getString("Response"),context);
}
} catch (Exception e) {
e.printStackTrace();
    DialogUtil.showDialogOK("Alert!",e.getMessage(),context);
}
}

@Override
public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
pd.dismiss();
    // Unlike the list fetches, a failed submission reports the throwable's message to the user.
    DialogUtil.showDialogOK("Alert!",throwable.getMessage(),context);
}
});

}


/**
 * Checks the user slot, then the fire slot, then the comment, and stops at the first problem,
 * setting that field's error and focus. A slot passes only when its text is neither empty nor
 * "Select" and its map entry is set, so a name typed before any pick from the list is rejected.
 */
private boolean validate(){
if (reviewer_staff.getText().toString().trim().equalsIgnoreCase("") || reviewer_staff.getText().toString().trim().equalsIgnoreCase("Select") || hashMap.get("user") == null){
reviewer_staff.setError("Please Select Officer Of User/Issuer Department");
reviewer_staff.requestFocus();
return false;
}
else if (reviewer_from_fire.getText().toString().trim().equalsIgnoreCase("") || reviewer_from_fire.getText().toString().equalsIgnoreCase("Select") || hashMap.get("fire") == null){
reviewer_from_fire.setError("Please Select Officer Of Fire & Safety Department");
reviewer_from_fire.requestFocus();
return false;
}
else if (comments.getText().toString().trim().equalsIgnoreCase("")){
comments.setError("Please Enter A Comment");
comments.requestFocus();
return false;
}

return true;
}
}
