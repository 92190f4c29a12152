/*
 * Takes one camera photo of the paper permit and posts it Base64-encoded, together with the
 * request parameters read from PreferenceUtil. The camera button starts a capture into
 * imageToUpload. A successful result runs displayImage, which compresses the file, shows it and
 * fills encodeImg. Submit is refused until encodeImg is filled and a connection exists. submitForm
 * then posts the request, with the button disabled and a blocking dialog shown until a reply or
 * failure arrives.
 */
package com.solrenex.mActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.FileCompressor;
import com.solrenex.mUtils.ImageUtil;
import com.solrenex.mUtils.LogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Second step of a physical permit: a camera photo of the paper permit, sent with the method 8
 * parameters InsertPhysicalActivity stored. Success goes back to the dashboard.
 */
public class UploadPhysicalActivity extends AppCompatActivity {

    /**
     * The code onActivityResult checks to recognise this screen's capture.
     */
    private static final int REQUEST_CODE_Camera = 101;
    Context context;
    ImageView picture;
    Button submit;
    ProgressBar loadingView;
    /**
     * The file the capture is written to. displayImage replaces it with the compressed file.
     */
    File imageToUpload;
    /**
     * The photo as Base64 JPEG; empty until one is taken.
     */
    String encodeImg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_physical);
        context = UploadPhysicalActivity.this;
        picture = findViewById(R.id.picture);
        submit = findViewById(R.id.submit);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.back_id).setOnClickListener(v -> finish());
        // The returned File is kept so displayImage can read the photo once the camera result
        // comes back.
        findViewById(R.id.clickCamera).setOnClickListener(v -> imageToUpload = ImageUtil.captureImage(this, REQUEST_CODE_Camera));
        submit.setOnClickListener(v -> {
            if (encodeImg.isEmpty()) {
                DialogUtil.showDialogOK(null, "Photo of the physical permit is mandatory, Please capture it from Camera", context);
            } else if (CheckInternetUtil.isConnected(context)) {
                submitForm();
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the earlier photo and encodeImg as they were.
        if (requestCode == REQUEST_CODE_Camera && resultCode == RESULT_OK) {
            displayImage();
        }
    }

    /**
     * Compresses the capture, shows it and keeps it as Base64 JPEG for the upload.
     */
    private void displayImage() {
        // If compression throws, the exception is printed and the uncompressed capture is used
        // instead.
        try {
            imageToUpload = new FileCompressor(this).compressToFile(imageToUpload);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageToUpload.getPath());
        // The decode gives null when the file can't be read as an image. encodeImg then keeps its
        // earlier value, which is empty if no photo was taken before.
        if (bitmap == null) {
            Toast.makeText(context, "Unable to click image, please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        picture.setImageBitmap(bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is encoded again as JPEG at quality 80 for the upload; the compressed file
        // itself is not sent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        // Base64.DEFAULT breaks lines every 76 characters, and those breaks are part of the Photos
        // value.
        encodeImg = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Posts method 8 with the stored parameters and the photo in Photos.
     */
    private void submitForm() {
        // Disabled so a second tap can't post twice; both callbacks enable it again.
        submit.setEnabled(false);
        ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Please wait");
        // Not cancelable, so the user can't dismiss it while the post is running.
        progressBar.setCancelable(false);
        progressBar.show();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";
        // The key and the photo are added on top of the stored parameters.
        RequestParams params = PreferenceUtil.getInstance(context).getRequestParams();
        params.put("v", AppApiKey.getAPIKey());
        params.put("Photos", encodeImg);
        LogUtil.logText(context, "request at uploadphysical(method 8)");
        // Sent as a POST, so the parameters, the photo included, go in the request body.
        Constants.getClient().post(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressBar.dismiss();
                submit.setEnabled(true);
                try {
                    String result = new String(response, StandardCharsets.UTF_8);
                    LogUtil.logText(context, "Response at uploadphysical(method 8):- " + result);
                    JSONArray Data = new JSONObject(result).getJSONArray("Data");
                    // On Status "1" the server's Response goes to showDashboardEvents; any other
                    // Status shows it in a plain dialog.
                    if (Data.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDashboardEvents(Data.getJSONObject(0).getString("Response"), UploadPhysicalActivity.this);
                    } else {
                        DialogUtil.showDialogOK(null, Data.getJSONObject(0).getString("Response"), context);
                    }
                } catch (Exception e) {
                    // A reply that is not this JSON shape is only printed. The button is already
                    // enabled again, so the user can retry.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressBar.dismiss();
                submit.setEnabled(true);
                LogUtil.logText(context, "Failure at uploadphysical(method 8):- " + e);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }
}
