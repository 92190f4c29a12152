/*
 * Lets the user choose up to three reviewers for a permit, one each from a staff list, an issuer
 * list and a fire and safety list, add comments, and send the assignment to the server. onCreate
 * sets up the views and, when online, calls reviewerList. When that request gets an HTTP success,
 * its handler fills the staff and issuer dropdowns and then calls getfireandsafety, which fills
 * the fire dropdown, so the two list requests always run in that order. Each dropdown pick writes
 * the chosen ContactID into reviewlistmap under its slot key, and sendDetail later joins the
 * non-empty slot values with "|" and posts them with the comments and the PermitID intent extra. A
 * Status of "1" in the reply sends the user back to DashActivity.
 */
package com.solrenex.mActivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.solrenex.mViews.SignatureView;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous handlers and lambdas below can pass the activity wherever a Context is
     * needed.
     */
    Context context = this;
    EditText comments;
    Button submit;
    TextView reset;
    ImageView back;
    TextView heading;
    /**
     * Replaced by a new dialog on each sendDetail call; both response handlers dismiss it so the
     * screen is not left blocked.
     */
    ProgressDialog pd;
    /**
     * Indexes every parsed reviewer by ContactID in sorted key order. Both list responses write
     * into the same map, so a fire and safety row with a ContactID already seen replaces the
     * earlier model.
     */
    TreeMap<String, ReviewerModel> reviewerModelHashMap = new TreeMap<>();
    AutoCompleteTextView reviewer_from_staff, reviewer_from_issuer, reviewer_from_fire;
    /**
     * Backs both the staff and the issuer adapters, so those two fields offer the same choices.
     */
    List<ReviewerModel> reviewlist = new ArrayList<>();
    List<ReviewerModel> reviewfirelist = new ArrayList<>();
    /**
     * Maps a slot key ("staff", "issuer" or "fire") to the ContactID picked for it, with "" for a
     * slot that exists but has nothing picked. The duplicate checks and sendDetail read only the
     * values.
     */
    HashMap<String, String> reviewlistmap = new HashMap<>();
    /**
     * Starts as "Yes" and keeps that until a radio button changes it; after that the listeners
     * store lowercase "yes" or "no".
     */
    String yes_no_location_site = "Yes";
    /**
     * Set to true when a pick yields a non-empty ContactID. The reset button does not change it.
     */
    boolean reviewerselected;
    Bitmap signaturebitmap;
    /**
     * Rebuilt from scratch at the start of each sendDetail call.
     */
    String ids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign);
        submit = findViewById(R.id.submit);
        comments = findViewById(R.id.comments);
        reset = findViewById(R.id.reset);
        back = findViewById(R.id.back);
        heading = findViewById(R.id.heading);
        reviewer_from_staff = findViewById(R.id.reviewer_staff);
        reviewer_from_issuer = findViewById(R.id.reviewer_from_issuer);
        reviewer_from_fire = findViewById(R.id.reviewer_from_fire);
        heading.setText("Permit Details");
        back.setOnClickListener(view -> finish());
        // Clearing the map removes the slot keys as well as the values. A submit right after a
        // reset therefore sends an empty AssignTo until new picks add the keys back.
        reset.setOnClickListener(view -> {
            reviewlistmap.clear();
            reviewer_from_staff.setText("");
            reviewer_from_issuer.setText("");
            reviewer_from_fire.setText("");
        });
        // Connectivity is checked again on every tap, so a failed check shows the dialog and sends
        // nothing.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CheckInternetUtil.isConnected(context)) {
                    sendDetail();
                } else {
                    DialogUtil.showNoInternetDialog(context);
                }
            }
        });

        RadioButton no_btn = findViewById(R.id.no_btn);
        RadioButton yes_btn = findViewById(R.id.yes_btn);

        // Both buttons write the field on check and on uncheck. When one becomes checked the other
        // becomes unchecked, and both events store the same value, so the order in which they fire
        // does not matter.
        yes_btn.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                yes_no_location_site = "yes";
            } else {
                yes_no_location_site = "no";
            }

        });
        no_btn.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                yes_no_location_site = "no";
            } else {
                yes_no_location_site = "yes";
            }
        });
        // The reviewer lists are requested only here. If the device is offline at start, the
        // dropdowns get no adapters for the life of this activity.
        if (CheckInternetUtil.isConnected(context)) {
            reviewerList();
        } else {
            DialogUtil.showNoInternetDialog(context);
        }
    }

    /**
     * Builds a fresh signature dialog. It cannot be dismissed by back or an outside touch, so only
     * its three buttons close it.
     */
    private void openSignatureDialog() {
        Dialog dia = new Dialog(this);
        dia.setContentView(R.layout.signaure_layout);
        dia.setCancelable(false);
        final SignatureView signaturePad = (SignatureView) dia.findViewById(R.id.sign);
        TextView okbtn = (TextView) dia.findViewById(R.id.okbtn);
        TextView cancel = (TextView) dia.findViewById(R.id.cancel);
        TextView clearbtn = (TextView) dia.findViewById(R.id.clearbtn);
        cancel.setOnClickListener(v -> dia.dismiss());
        // OK saves the drawn image into signaturebitmap before dismissing, then sends the details
        // if the device is online.
        okbtn.setOnClickListener(v -> {
            signaturebitmap = signaturePad.getImage();
            dia.dismiss();
            if (CheckInternetUtil.isConnected(context))
                sendDetail();
            else
                DialogUtil.showNoInternetDialog(context);
        });
        // Clear drops the saved bitmap, wipes the pad and reopens a brand new dialog instead of
        // reusing this one.
        clearbtn.setOnClickListener(v -> {
            signaturebitmap = null;
            signaturePad.clearSignature();
            dia.dismiss();
            openSignatureDialog();

        });
        dia.show();
    }

    /**
     * Needs a non-null bitmap. It compresses the bitmap to JPEG at quality 100 and returns the
     * bytes as Base64; the DEFAULT flag wraps the output with line breaks.
     */
    private String getEncodedString(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Shows a blocking progress dialog, then posts the assignment. The PermitID extra, the stored
     * user id and the API key go with the comments and the joined reviewer IDs.
     */
    public void sendDetail() {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();

        // All three requests in this activity go to the same endpoint under the stored website URL
        // and differ only by the method value and the other parameters.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams params = new RequestParams();
        params.put("method", "30");
        params.put("v", AppApiKey.getAPIKey());
        params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        params.put("permitid", getIntent().getStringExtra("PermitID"));
        ids = "";
        // Blank slot values are skipped. HashMap gives no iteration order, so the IDs may not
        // follow the field order. For example, with {staff:"12", issuer:"", fire:"40"}, ids
        // becomes "|12|40" or "|40|12".
        for (Map.Entry<String, String> entry : reviewlistmap.entrySet()) {
            if (!entry.getValue().trim().equalsIgnoreCase(""))
                ids = ids + "|" + entry.getValue();
        }
        Log.e("idss", ids);
        // Drops the leading separator, so "|12|40" is sent as "12|40". When nothing was picked, it
        // sends "".
        params.put("AssignTo", ids.length() != 0 ? ids.substring(1) : "");
        params.put("comments", comments.getText().toString());
        params.put("photo", "");
        params.put("RoleType", "Issuer");

        Constants.getClient().post(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismissed first so the dialog closes whether parsing succeeds or throws.
                pd.dismiss();
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("Resp", response + " -");
                    JSONObject jobject = new JSONObject(response);
                    JSONArray array = jobject.getJSONArray("Data");
                    JSONObject mainobj = array.getJSONObject(0);
                    // Only the first element of Data is checked for Status, and its Response text
                    // is shown in both branches.
                    if (mainobj.getString("Status").equalsIgnoreCase("1")) {
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(context, DashActivity.class);
                        startActivity(intent);
                        // After a successful assignment, the dashboard is started and
                        // finishAffinity closes this activity along with the activities below it
                        // in the task. The dashboard is left as the place to continue.
                        finishAffinity();
                    } else {
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Loads the fire and safety reviewers into reviewfirelist, which is cleared first so repeated
     * calls do not pile up rows. It then binds them to the fire field.
     */
    public void getfireandsafety() {
        reviewfirelist.clear();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams params = new RequestParams();
        params.put("method", "32");
        params.put("v", AppApiKey.getAPIKey());
        params.put("controlroomid", getIntent().getStringExtra("ControlRoomID"));
        params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        params.put("roletype", "Reviewer");
        // The deptid value is fixed here rather than taken from the intent or preferences.
        params.put("deptid", "21");
        Constants.getClient().get(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("respof32", response);
                    JSONObject jobject = new JSONObject(response);
                    JSONArray jsonDataArray = jobject.getJSONArray("Data");
                    JSONObject jsonObject1 = jsonDataArray.getJSONObject(0);
                    // Status is read from the first element, but the loop below parses every
                    // element, the first one included, as a reviewer row.
                    if (jsonObject1.getString("Status").equalsIgnoreCase("1")) {
                        for (int i = 0; i < jsonDataArray.length(); i++) {
                            JSONObject dataObject = jsonDataArray.getJSONObject(i);
                            ReviewerModel reviewerModel = new ReviewerModel();
                            reviewerModel.setContactID(dataObject.getString("ContactID"));
                            reviewerModel.setDepartmentID(dataObject.getString("DepartmentID"));
                            reviewerModel.setName(dataObject.getString("Name"));
                            reviewerModel.setDepartmentID(dataObject.getString("DepartmentID"));
                            reviewerModel.setDepartment(dataObject.getString("Department"));
                            reviewerModel.setAddress(dataObject.getString("Address"));
                            reviewerModel.setAgency(dataObject.getString("Agency"));
                            reviewerModel.setControlRoom(dataObject.getString("ControlRoom"));
                            // Issuer is the only optional key. Any other missing key throws, which
                            // aborts the whole list and shows the "No response from Server" toast.
                            if (dataObject.has("Issuer"))
                                reviewerModel.setIssuer(dataObject.getString("Issuer"));
                            reviewerModel.setWorkType(dataObject.getString("WorkType"));
                            reviewfirelist.add(reviewerModel);
                            reviewerModelHashMap.put(dataObject.getString("ContactID"), reviewerModel);
                        }
                        // The fire slot is reset to empty each time this list loads, so a stale
                        // fire pick is not sent.
                        reviewlistmap.put("fire", "");
                        ReviewerListAdapter reviewerListAdapter = new ReviewerListAdapter(context, reviewfirelist);
                        reviewer_from_fire.setThreshold(0);
                        reviewer_from_fire.setAdapter(reviewerListAdapter);
                        reviewerListAdapter.notifyDataSetChanged();
                        // Any touch opens the full dropdown without typing. Returning false lets
                        // the field still handle the touch for focus and the cursor, and an
                        // exception from showDropDown is only logged.
                        reviewer_from_fire.setOnTouchListener((view, motionEvent) -> {
                            try {
                                reviewer_from_fire.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });
                        // Uses the same duplicate rule as the staff field, applied to the "fire"
                        // slot.
                        reviewer_from_fire.setOnItemClickListener((adapterView, view, i, l) -> {
                            String contactId = autoReviewer(adapterView, view, i, l, reviewer_from_fire);
                            if (!new ArrayList<>(reviewlistmap.values()).contains(contactId)) {
                                if (contactId.length() > 0)
                                    reviewerselected = true;
                                reviewlistmap.remove("fire");
                                reviewlistmap.put("fire", contactId);
                            } else {
                                reviewer_from_fire.setText("");
                                reviewlistmap.put("fire", "");
                                DialogUtil.showToast("Already Added", context, true);
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject1.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                DialogUtil.showToast("No response from Server", context, false);
            }

        });
    }

    /**
     * Requests the staff and issuer reviewer list for the ControlRoomID intent extra. When the
     * HTTP call succeeds, it chains to getfireandsafety.
     */
    private void reviewerList() {
        // Replaced with a new map so entries from an earlier load are dropped before the two
        // responses refill it.
        reviewerModelHashMap = new TreeMap<>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams params = new RequestParams();
        params.put("method", "20");
        params.put("v", AppApiKey.getAPIKey());
        params.put("controlroomid", getIntent().getStringExtra("ControlRoomID"));
        params.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        Constants.getClient().get(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("respof20", response);
                    JSONObject jobject = new JSONObject(response);
                    JSONArray jsonDataArray = jobject.getJSONArray("Data");
                    JSONObject jsonObject1 = jsonDataArray.getJSONObject(0);
                    if (jsonObject1.getString("Status").equalsIgnoreCase("1")) {
                        for (int i = 0; i < jsonDataArray.length(); i++) {
                            JSONObject dataObject = jsonDataArray.getJSONObject(i);
                            ReviewerModel reviewerModel = new ReviewerModel();
                            reviewerModel.setContactID(dataObject.getString("ContactID"));
                            reviewerModel.setDepartmentID(dataObject.getString("DepartmentID"));
                            reviewerModel.setName(dataObject.getString("Name"));
                            reviewerModel.setDepartmentID(dataObject.getString("DepartmentID"));
                            reviewerModel.setDepartment(dataObject.getString("Department"));
                            reviewerModel.setAddress(dataObject.getString("Address"));
                            reviewerModel.setAgency(dataObject.getString("Agency"));
                            reviewerModel.setControlRoom(dataObject.getString("ControlRoom"));
                            if (dataObject.has("Issuer"))
                                reviewerModel.setIssuer(dataObject.getString("Issuer"));
                            reviewerModel.setWorkType(dataObject.getString("WorkType"));
                            reviewlist.add(reviewerModel);
                            reviewerModelHashMap.put(dataObject.getString("ContactID"), reviewerModel);
                        }
                        // Creates all three slot keys with empty values before any pick, so the
                        // duplicate checks have a defined set of values to compare against.
                        reviewlistmap.put("staff", "");
                        reviewlistmap.put("issuer", "");
                        reviewlistmap.put("fire", "");
                        // Unlike the other two fields, no threshold is set here, so typed
                        // filtering uses the widget's default; the touch listener still opens the
                        // list on any touch.
                        ReviewerListAdapter reviewerListAdapter = new ReviewerListAdapter(context, reviewlist);
                        reviewer_from_staff.setAdapter(reviewerListAdapter);
                        reviewerListAdapter.notifyDataSetChanged();
                        reviewer_from_staff.setOnTouchListener((view, motionEvent) -> {
                            try {
                                reviewer_from_staff.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });
                        reviewer_from_staff.setOnItemClickListener((adapterView, view, i, l) -> {
                            String contactId = autoReviewer(adapterView, view, i, l, reviewer_from_staff);
                            // Duplicates are checked against every slot, including this field's
                            // own current value. A contact already held anywhere is refused, and
                            // this field's text and its slot are cleared together.
                            if (!new ArrayList<>(reviewlistmap.values()).contains(contactId)) {
                                if (contactId.length() > 0)
                                    reviewerselected = true;
                                reviewlistmap.remove("staff");
                                reviewlistmap.put("staff", contactId);
                            } else {
                                reviewer_from_staff.setText("");
                                reviewlistmap.put("staff", "");
                                DialogUtil.showToast("Already Added", context, true);
                            }
                        });
                        // A separate adapter over the same reviewlist, so filtering in the issuer
                        // field does not change what the staff dropdown shows.
                        ReviewerListAdapter reviewerListAdapter1 = new ReviewerListAdapter(context, reviewlist);
                        reviewer_from_issuer.setThreshold(0);
                        reviewer_from_issuer.setAdapter(reviewerListAdapter1);
                        reviewerListAdapter1.notifyDataSetChanged();
                        reviewer_from_issuer.setOnTouchListener((view, motionEvent) -> {
                            try {
                                reviewer_from_issuer.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });
                        // The issuer slot follows the same duplicate rule, so the same contact
                        // cannot be both staff and issuer reviewer.
                        reviewer_from_issuer.setOnItemClickListener((adapterView, view, i, l) -> {
                            String contactId = autoReviewer(adapterView, view, i, l, reviewer_from_issuer);
                            if (!new ArrayList<>(reviewlistmap.values()).contains(contactId)) {
                                if (contactId.length() > 0)
                                    reviewerselected = true;
                                reviewlistmap.remove("issuer");
                                reviewlistmap.put("issuer", contactId);
                            } else {
                                reviewer_from_issuer.setText("");
                                reviewlistmap.put("issuer", "");
                                DialogUtil.showToast("Already Added", context, true);
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject1.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }
                // The fire and safety list is requested after this response, whatever its Status
                // and even when it can't be parsed.
                getfireandsafety();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                DialogUtil.showToast("No response from Server", context, false);
            }

        });
    }

    /**
     * The position is resolved through the adapter view, so it refers to the row in the currently
     * filtered list. The field text is replaced with the reviewer's name, and the ContactID is
     * returned for the caller to store in its slot.
     */
    private String autoReviewer(AdapterView<?> adapterView, View view, int i, long l, AutoCompleteTextView autoCompleteTextView) {
        ReviewerModel selected = (ReviewerModel) adapterView.getItemAtPosition(i);
        autoCompleteTextView.setText(selected.getName());
        return selected.getContactID();
    }

}
