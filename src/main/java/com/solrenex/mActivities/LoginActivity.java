/*
 * Signs a user in with a two-step check. The login button validates both fields, sets the website
 * base URL and posts the credentials; a status 1 reply carries a code that the user must type into
 * a full-screen dialog, which can also ask the server to resend it. A matching code leads to a
 * confirmation alert whose OK button saves the profile, roles, control rooms and logged-in state
 * through PreferenceUtil, then moves on to a password change or the main flow. The otp field is
 * the state shared by the login reply, the resend reply and the dialog's check.
 */
package com.solrenex.mActivities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mModels.LoginUserModel;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.PreferenceUtil;
import com.solrenex.mUtils.StringUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Context context;
    ProgressBar loadingView;
    EditText email_edt, pass_edt;
    TextView forgot_pass_txt, signup_txt;
    /**
     * Lists filled from the reply in showAfterLogin and then saved whole to preferences; only
     * roleTypeList is cleared before each login attempt.
     */
    ArrayList<String> roleTypeList = new ArrayList<>();
    ArrayList<String> controlRoomList = new ArrayList<>();
    ArrayList<String> controlRoomIdList = new ArrayList<>();
    /**
     * Code the typed entry must equal. It is set by the login reply and replaced by each
     * successful resend, so only the latest one is accepted.
     */
    private String otp;
    Button login_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email_edt = findViewById(R.id.email_edt);
        pass_edt = findViewById(R.id.pass_edt);
        forgot_pass_txt = findViewById(R.id.forgot_pass_txt);
        signup_txt = findViewById(R.id.signup_txt);
        login_btn = findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);
        forgot_pass_txt.setOnClickListener(this);
        signup_txt.setOnClickListener(this);
        context = this;
        loadingView = findViewById(R.id.loadingView);
    }

    /**
     * Reports only the first empty field, email before password, and returns true only when both
     * hold text; whitespace alone counts as filled here although the request trims it.
     */
    public boolean emptyCheck() {
        if (TextUtils.isEmpty(email_edt.getText().toString())) {
            email_edt.setError("Email Username is mandatory, Please enter Username");
            email_edt.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(pass_edt.getText().toString())) {
            pass_edt.setError("Password is mandatory, Please enter Password");
            pass_edt.requestFocus();
            return false;
        } else
            return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            if (emptyCheck()) {
                if (CheckInternetUtil.isConnected(context)) {
                    // The base URL is stored before loginCheck_Server because that method reads it
                    // back from preferences rather than taking it as an argument.
                    PreferenceUtil.getInstance(context).setWebsiteUrl("http://service.example/");
                    loginCheck_Server();
                } else
                    DialogUtil.showNoInternetDialog(context);
            }
        } else if (v.getId() == R.id.forgot_pass_txt) {
            openForgotPassword();
        } else if (v.getId() == R.id.signup_txt) {
            startActivity(new Intent(context, NewUserRegistrationActivity.class));
        }
    }

    // Looks up the website URL to use, stores it and then logs in.
    private void getUrl() {
        // The base URL from the reply is stored only on status 1, yet loginCheck_Server runs in
        // both cases, using whatever URL was stored earlier. A network failure is only logged and
        // no login is attempted.
        Constants.getClient().get(context, "http://directory.example/mobilelistener.aspx?method=48&websiteid=5", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String responseString = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    String status = jsonArray.getJSONObject(0).getString("Status");
                    if (status.equalsIgnoreCase("1")) {

                        String website = jsonArray.getJSONObject(0).getString("WebsiteUrl");
                        PreferenceUtil.getInstance(context).setWebsiteUrl(website);
                        Log.e("websiteurl", website);

                    }
                    loginCheck_Server();

                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable arg3) {
                arg3.printStackTrace();
            }
        });
    }

    public void openForgotPassword() {
        startActivity(new Intent(context, ForgotPwdActivity.class));
    }

    /**
     * Supplies the installed app's versionName, which is sent with the login request.
     */
    private String getVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    private void loginCheck_Server() {

        // Cleared so that roles from an earlier attempt don't mix with this reply's when
        // showAfterLogin appends to the list.
        roleTypeList.clear();
        loadingView.setVisibility(View.VISIBLE);
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx";
        RequestParams params = new RequestParams();
        params.put("method", "3");
        params.put("v", AppApiKey.getAPIKey());
        params.put("version", getVersion());
        params.put("App", "Android");
        params.put("deviceid", PreferenceUtil.getInstance(getApplicationContext()).getDeviceID());
        params.put("username", email_edt.getText().toString().trim());
        params.put("password", pass_edt.getText().toString().trim());
        // Credentials travel as POST parameters, unlike the GET used for resending the code.
        Constants.getClient().post(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The spinner is hidden before parsing so it disappears even when parsing fails.
                loadingView.setVisibility(View.GONE);
                try {
                    String responseString = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("Status");
                    // On status 1 the end date and parent are saved right away, before the code is
                    // verified. The rest of the reply is carried into the dialog and read only
                    // after a match.
                    if (status.equalsIgnoreCase("1")) {
                        otp = jsonObject.getString("OTP");
                        String endDate = jsonObject.getString("EndDate");
                        String parent = jsonObject.getString("Parent");
                        PreferenceUtil.getInstance(context).setuserSTCEndDate(endDate);
                        PreferenceUtil.getInstance(context).setParent(parent);
                        showOtpDialog(jsonObject.getString("Response"), jsonObject);
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                    DialogUtil.showDialogOK("Alert!", "Something went wrong, please try again!", context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable arg3) {
                // A transport failure shows only a toast, and the entered values are kept so the
                // user can tap login again.
                arg3.printStackTrace();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Shows a non-cancelable full-screen dialog, so the back key can't close it; the user leaves
     * it only by entering a matching code.
     */
    private void showOtpDialog(String message, JSONObject jsonObject) {
        Dialog dialog = new Dialog(context, R.style.FullScreenDialog);
        dialog.setContentView(R.layout.dialog_otp);
        EditText OtpDigitEdt = dialog.findViewById(R.id.otpDigit1);
        TextView headTxtVw = dialog.findViewById(R.id.headTxtVw);
        Button verify = dialog.findViewById(R.id.buttonVerify);
        Button resend = dialog.findViewById(R.id.buttonResend);
        try {
            // The mobile number is appended to the heading text defined in the layout.
            headTxtVw.append(jsonObject.getString("MobileNo"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        resend.setOnClickListener(view -> {
            try {
                // The resend uses the ContactID from the original login reply; if that key is
                // missing, the click only logs the error and no request is made.
                resendOtpApi(jsonObject.getString("ContactID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        verify.setOnClickListener(view -> {
            if (OtpDigitEdt.getText().toString().trim().equalsIgnoreCase("")) {
                OtpDigitEdt.setError("Please Enter OTP");
            } else {
                String enteredOtp = OtpDigitEdt.getText().toString();
                // Only the blank check trims. With a code of 1234, an entry of "1234 " passes the
                // blank check but fails this exact comparison.
                if (otp.equals(enteredOtp)) {
                    dialog.dismiss();
                    showAfterLogin(message, jsonObject);
                } else {
                    OtpDigitEdt.setError("Please Enter Valid OTP");
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks the server for a fresh code for the given contact id, building the query string by
     * hand. On status 1 it replaces otp, so the open dialog checks against the new value.
     */
    private void resendOtpApi(String userId) {
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?" +
                "method=35" +
                "&v=" + AppApiKey.getAPIKey() +
                "&userid=" + userId;
        Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String responseString = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        otp = jsonObject.getString("OTP");
                        DialogUtil.showToast("OTP sent Successfully", context, false);

                    } else {
                        DialogUtil.showDialogOK("Alert!", jsonObject.getString("Response"), context);
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable arg3) {
                arg3.printStackTrace();
                DialogUtil.showDialogOK("Alert!", "Something went wrong, please try again!", context);
            }
        });
    }

    /**
     * Shows the server message in an alert whose OK button saves the session and starts the next
     * screen, so nothing further is stored if the app closes before the tap.
     */
    public void showAfterLogin(String message, JSONObject jsonObject) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(null);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", (dialog, arg1) -> {
            dialog.dismiss();
            try {
                LoginUserModel loginUserModel = new LoginUserModel();
                loginUserModel.setContactID(jsonObject.getString("ContactID"));
                loginUserModel.setContactName(jsonObject.getString("ContactName"));
                loginUserModel.setWorkTypeID(jsonObject.getString("WorkTypeID"));
                loginUserModel.setMobileNo(jsonObject.getString("MobileNo"));
                loginUserModel.setEmailID(jsonObject.getString("EmailID"));
                loginUserModel.setDesignation(jsonObject.getString("Designation"));
                loginUserModel.setDesignationID(jsonObject.getString("DesignationID"));
                loginUserModel.setFatherName(jsonObject.getString("FatherName"));
                loginUserModel.setControlRoomID(jsonObject.getString("ControlRoomID"));
                loginUserModel.setBloodGroup(jsonObject.getString("BloodGroup"));
                loginUserModel.setDate(jsonObject.getString("Date"));
                loginUserModel.setSTCNo(jsonObject.getString("STCNo"));
                loginUserModel.setStartDate(jsonObject.getString("StcStartDate"));
                loginUserModel.setEndDate(jsonObject.getString("EndDate"));
                loginUserModel.setPhoto(jsonObject.getString("Photo"));
                loginUserModel.setWorkType(jsonObject.getString("WorkType"));
                loginUserModel.setDepartmentName(jsonObject.getString("DepartmentName"));
                loginUserModel.setParent(jsonObject.getString("Parent"));
                loginUserModel.setEmployeeType(jsonObject.getString("EmployeeType"));
                // The value given to StringUtil.sha256 is the contact id followed by the trimmed
                // password; id 17 and password abc give the string 17abc.
                loginUserModel.setPassword(StringUtil.sha256(jsonObject.getString("ContactID") + pass_edt.getText().toString().trim()));
                // The logged-in flag is set before the remaining keys are read. If a key is
                // missing, the catch sets the flag back to false, but values already saved stay in
                // preferences.
                PreferenceUtil.getInstance(context).setLoggedIn(true);
                PreferenceUtil.getInstance(context).setHaveSeen(false);
                PreferenceUtil.getInstance(context).setDepartmentID(jsonObject.getString("DepartmentID"));
                PreferenceUtil.getInstance(context).setLoginUserModel(loginUserModel);
                PreferenceUtil.getInstance(context).setUser_id(jsonObject.getString("ContactID"));
                // split takes a regular expression, so the pipe is escaped. RoleType Admin|User
                // gives Admin and User, whereas an unescaped pipe would split between every
                // character.
                String[] rolesArray = jsonObject.getString("RoleType").split("\\|");
                Collections.addAll(roleTypeList, rolesArray);
                PreferenceUtil.getInstance(context).setRoleTypeArray(roleTypeList);
                // ControlRoomID is kept whole in the model and also split on commas, so 3,7
                // becomes the list 3 and 7; ControlRoom names are split the same way.
                String[] controlRoomIdArray = jsonObject.getString("ControlRoomID").split(",");
                controlRoomIdList.addAll(Arrays.asList(controlRoomIdArray));
                PreferenceUtil.getInstance(context).setControlRoomIdArray(controlRoomIdList);
                String[] controlRoomArray = jsonObject.getString("ControlRoom").split(",");
                controlRoomList.addAll(Arrays.asList(controlRoomArray));
                PreferenceUtil.getInstance(context).setControlRoomArray(controlRoomList);

                String changed = jsonObject.getString("IsFirst");
                PreferenceUtil.getInstance(context).setChanged(changed);
                Intent intent;
                // An IsFirst of 0 sends the user to ChangePasswordActivity marked as coming from
                // login; any other value goes to PptActivity. In both cases finish removes this
                // screen from the back stack.
                if (changed.equals("0")) {
                    intent = new Intent(context, ChangePasswordActivity.class);
                    intent.putExtra("from", "login");
                } else {
                    intent = new Intent(context, PptActivity.class);
                }
                startActivity(intent);
                finish();
            } catch (Exception excep) {
                excep.printStackTrace();
                PreferenceUtil.getInstance(context).setLoggedIn(false);
                DialogUtil.showDialogOK("Alert!", "Something went wrong, please try again!", context);
            }
        });

        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }
}
