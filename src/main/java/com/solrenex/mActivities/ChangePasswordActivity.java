/*
 * Lets a logged-in user change their password. The current password is checked locally against a
 * stored SHA-256 hash of contact ID plus password before any request is made; only then is the new
 * password sent to the server. The "from" extra, read once in onCreate, decides both where a
 * successful change leads and what the back button does: coming from login or splash opens
 * PptActivity, while coming from dashboard logs the user out.
 */
package com.solrenex.mActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView back;
    EditText new_pass, confirm_new_pass,current_pass;
    Button submit;
    ProgressDialog pd;
    Context context = this;
    /**
     * Overwritten in getIntentData with the "from" extra, then compared case-insensitively against
     * login, splash and dashboard.
     */
    String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Runs before the views and listeners are set up, so from is already filled when onClick
        // or the success callback reads it.
        getIntentData();
        findids();
    }

    private void getIntentData() {
        from = getIntent().getStringExtra("from");
    }

    /**
     * Clears the stored login data and the static role and control room selections in
     * SelectRoleActivity, then opens LoginActivity. finishAffinity closes this task's other
     * activities so the back button cannot return to them.
     */
    private void logout() {
        PreferenceUtil.getInstance(context).setLoggedIn(false);
        PreferenceUtil.getInstance(context).setUser_id("");
        PreferenceUtil.getInstance(context).setLoginUserModel(null);
        PreferenceUtil.getInstance(context).setRoleType("");
        PreferenceUtil.getInstance(context).setHaveSeen(false);
        PreferenceUtil.getInstance(context).setRoleTypeArray(new ArrayList<>());
        SelectRoleActivity.selected_role = "start";
        SelectRoleActivity.selected_control_room = "start";
        SelectRoleActivity.previous_selection = "";
        PreferenceUtil.getInstance(context).getLoginUserModel().setRoleType("");
        startActivity(new Intent(context, LoginActivity.class));
        finishAffinity();
    }

    private void changePassword(String password) {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // Method 21, the API key and the user ID go in the URL; the new password itself is passed
        // as a separate RequestParams.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?" + "method=21&v=" + AppApiKey.getAPIKey() + "&userid=" + PreferenceUtil.getInstance(context).getUser_id();

        Constants.getClient().get(context, url, new RequestParams("password", password), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                pd.dismiss();
                String strResponse;
                try {
                    strResponse = new String(bytes, StandardCharsets.UTF_8);
                    Log.e("changePassResp", strResponse + " -");
                    JSONObject object = new JSONObject(strResponse);

                    JSONArray jsonArray = object.getJSONArray("Data");
                    if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        // The stored hash is updated to the new password, so validate's local
                        // check matches it next time. Example: contact ID "42" with new password
                        // "abcd" stores sha256("42abcd").
                        PreferenceUtil.getInstance(context).setChanged("1");
                        LoginUserModel loginUserModel = PreferenceUtil.getInstance(context).getLoginUserModel();
                        loginUserModel.setPassword(StringUtil.sha256(loginUserModel.getContactID() + password));
                        PreferenceUtil.getInstance(context).setLoginUserModel(loginUserModel);
                        Toast.makeText(context, jsonArray.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                        // Any other value of from leaves the user on this screen after the toast.
                        if (from.equalsIgnoreCase("login") || from.equalsIgnoreCase("splash")) {
                            Intent intent = new Intent(context, PptActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        if (from.equalsIgnoreCase("dashboard")) {
                            logout();
                        }
                    } else {
                        Toast.makeText(context, jsonArray.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e + "", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                pd.dismiss();
                throwable.printStackTrace();
                Log.e("changePassFailure", throwable + " -");
                // Failures are shown only as toasts; the fields keep their text, so the user can
                // submit again.
                Toast.makeText(context, throwable + "", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The checks run in a fixed order and stop at the first failure, setting error and focus on
     * that field. changePassword is called only when every check passes and a connection exists.
     * Example: current "abcd" with new "abc" fails the length check (3 < 4) before the current
     * password is compared.
     */
    private void validate() {
        if (current_pass.getText().length() == 0) {
            current_pass.setError("Enter current password.");
            current_pass.requestFocus();
        } else if (new_pass.getText().length() == 0) {
            new_pass.setError("Enter new password.");
            new_pass.requestFocus();
        } else if (confirm_new_pass.getText().length() == 0) {
            confirm_new_pass.setError("Enter confirm new password.");
            confirm_new_pass.requestFocus();
        } else if (new_pass.getText().length() < 4) {
            new_pass.setError("New password length should be more than 4.");
            new_pass.requestFocus();
        } else if (!PreferenceUtil.getInstance(context).getLoginUserModel().getPassword().equals(StringUtil.sha256(PreferenceUtil.getInstance(context).getLoginUserModel().getContactID() + current_pass.getText().toString()))) {
            current_pass.setError("Entered current password does not match with your actual current password.");
            current_pass.requestFocus();
        }  else if (current_pass.getText().toString().equals(new_pass.getText().toString())) {
            new_pass.setError("New password should not be same as current password.");
            new_pass.requestFocus();
        } else if (!new_pass.getText().toString().equals(confirm_new_pass.getText().toString())) {
            confirm_new_pass.setError("Confirm new password does not match with new password.");
            confirm_new_pass.requestFocus();
        } else {
            if (CheckInternetUtil.isConnected(context)) {
                changePassword(new_pass.getText().toString());
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        }

    }


    private void findids() {
        back = findViewById(R.id.back);
        current_pass = findViewById(R.id.current_pass);
        new_pass = findViewById(R.id.new_pass);
        confirm_new_pass = findViewById(R.id.confirm_new_pass);
        submit = findViewById(R.id.submit);

        back.setOnClickListener(this);
        submit.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // From login, back reopens LoginActivity; from dashboard or splash it just closes the
        // screen; any other value ignores the press.
        if (view.getId() == R.id.back) {
            if (from.equalsIgnoreCase("login")) {
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            } else if (from.equalsIgnoreCase("dashboard") || from.equalsIgnoreCase("splash")) {
                finish();
            }
        } else if (view.getId() == R.id.submit) {
            validate();
        }
    }

}
