/*
 * Lets a user request a password reset by email. The send button validates the entered address and
 * checks connectivity, then calls forgotPass, which sends a GET to the stored website base URL
 * with the address, API key and device id. The shared progress bar is shown while the request runs
 * and is hidden in both callbacks. The first Data entry of the reply decides between the event
 * dialog on status 1 and a plain OK dialog otherwise.
 */
package com.solrenex.mActivities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.EmailUtils;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPwdActivity extends AppCompatActivity  {
    Context context;
    ProgressBar loadingView;
    EditText email_edt;
    Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        context = this;
        setHeaderToolBar();
        loadingView = findViewById(R.id.loadingView);
        send = findViewById(R.id.send);
        email_edt = findViewById(R.id.email_edt);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order empty, format, connectivity, and only the first failing
                // one reports. They see the raw text while forgotPass sends the trimmed text, so a
                // value padded with spaces is validated as typed.
                if (!TextUtils.isEmpty(email_edt.getText().toString())) {
                    // The request is sent only when isEmailInvalid returns false; a true result
                    // puts the error on the field instead.
                    if (!EmailUtils.isEmailInvalid(email_edt.getText().toString())) {
                        if (CheckInternetUtil.isConnected(context))
                            forgotPass();
                        else
                            DialogUtil.showNoInternetDialog(context);
                    } else {
                        email_edt.requestFocus();
                        email_edt.setError("A Valid Email ID is mandatory, Please enter Email ID.");
                    }
                } else {
                    email_edt.requestFocus();
                    email_edt.setError("Email ID is mandatory, Please enter Email ID.");
                }

            }
        });
    }

    /**
     * Sets the shared header's title and makes its back icon close this screen, returning to
     * whichever activity started it.
     */
    public void setHeaderToolBar() {
        TextView headerTitleTxt = findViewById(R.id.header_title);
        headerTitleTxt.setText("Forgot Password");
        ImageView backId = findViewById(R.id.back_id);
        backId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void forgotPass() {
        // The stored base URL is joined directly to the page name, so it must already end with a
        // slash.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx";
        RequestParams params = new RequestParams();
        params.put("method", "4");
        params.put("v", AppApiKey.getAPIKey());
        params.put("deviceid", PreferenceUtil.getInstance(getApplicationContext()).getDeviceID());
        params.put("emailid",  email_edt.getText().toString().trim());
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.setVisibility(View.GONE);
                try {
                    // Only the first object of the Data array is read; a Status of 1 means the
                    // request was accepted, and its Response text is shown either way. A reply
                    // that is not JSON or lacks these keys is only logged, leaving the user with
                    // no dialog.
                    String responseString = new String(response, StandardCharsets.UTF_8);
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    jsonObject = jsonArray.getJSONObject(0);
                    String status = jsonObject.getString("Status");
                    if (status.equalsIgnoreCase("1")) {
                        DialogUtil.showDialogEvents(jsonObject.getString("Response"), ForgotPwdActivity.this);
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable arg3) {
                arg3.printStackTrace();
                // The spinner is hidden first so the screen is usable again, and network or HTTP
                // errors surface only as a short toast.
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

}
