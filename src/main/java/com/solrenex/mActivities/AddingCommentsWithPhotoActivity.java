/*
 * Lets a user attach a note and a mandatory photo to a permit and send both to the server in two
 * chained requests. onCreate reads the permit, the action and the starting coordinates from the
 * intent. If location permission is held, it replaces those coordinates with a nonzero tracker
 * fix. A camera tap starts a capture; its result reaches onActivityResult and then displayImage,
 * which compresses the file, shows it and stores a Base64 JPEG in encodeImg. Submit checks the
 * note, photo, checkbox and connectivity, then addComments sends the note and gets a ResponseID
 * that uploadProgress needs before it posts the photo; one progress dialog spans both requests.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.FileCompressor;
import com.solrenex.mUtils.GPSTracker;
import com.solrenex.mUtils.ImageUtil;
import com.solrenex.mUtils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for back, both camera views and submit, so every tap is routed
 * through onClick.
 */
public class AddingCommentsWithPhotoActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Request codes 1 and 2 both ask for all of mPermission; only the code tells
     * onRequestPermissionsResult whether to start a capture or a location fix.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 2;
    Context context = AddingCommentsWithPhotoActivity.this;
    Button submit;
    CheckBox checkBox;
    EditText comments;
    /**
     * Mirrors the checkbox through its listener; it is false until the user ticks it, and submit
     * is refused while it is false.
     */
    private boolean checked_status;
    TextView heading;
    ImageView back, camera, clickCamera;
    /**
     * Null until a capture is started; displayImage then swaps it for the compressed file, which
     * DeletePicTaken compares against.
     */
    File imageToUploadUri = null;
    /**
     * Order matters: onRequestPermissionsResult reads grantResults[0] as camera and
     * grantResults[1] and grantResults[2] as the two location permissions.
     */
    String[] mPermission = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * lat and longi start as the fix the starter hands over ("0.0" when it had none) and are
     * replaced by the tracker's fix when one is read; they are sent to the server as they are.
     */
    private String lat = "0.0", longi = "0.0", encodeImg = "", ResponseID = "";
    // From the starter: the permit, and "update" (a progress note) or "close" (the close request).
    private String permit_id = "", actiontype = "";
    /**
     * Created in addComments and dismissed by whichever callback ends the chain, so it stays up
     * through both requests when the first succeeds.
     */
    ProgressDialog pd;
    GPSTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adding_comments_with_photo);
        findids();
        // The extras overwrite the field defaults, so lat and longi hold whatever the starter
        // passed until a fix replaces them.
        permit_id = getIntent().getStringExtra("permit_id");
        lat = getIntent().getStringExtra("lat");
        longi = getIntent().getStringExtra("long");
        actiontype = getIntent().getStringExtra("actiontype");

        // Both location permissions must be granted; otherwise all three permissions are requested
        // with the location code, and the same fix logic runs in onRequestPermissionsResult.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        ) {
            tracker = new GPSTracker(this);
            tracker.startUsingGPS();
            if (tracker.canGetLocation()) {
                if (tracker == null) {
                    tracker = new GPSTracker(context);
                    tracker.startUsingGPS();
                }
                // A zero coordinate counts as no fix: a reading of 0.0, 77.5 leaves the intent
                // values in place and shows the toast.
                if (tracker != null && tracker.getLatitude() != 0.0 && tracker.getLongitude() != 0.0) {
                    lat = String.valueOf(tracker.getLatitude());
                    longi = String.valueOf(tracker.getLongitude());
                } else {
                    Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Location services are off, so the tracker's settings prompt is shown and the
                // starter's coordinates are kept.
                tracker.showSettingsAlert();
            }
        } else {
            ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_LOCATION_PERMISSION);
        }
    }

    /**
     * First step of submit: a GET with method 14 that records the note and the permit status; only
     * a Status of 1 leads on to the photo upload.
     */
    private void addComments(String comments) {
        pd = new ProgressDialog(AddingCommentsWithPhotoActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();

        // The comment text goes as a request parameter, which loopj encodes whole.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=14&v=jsmith&userid=" + PreferenceUtil.getInstance(context).getUser_id() +
                "&permitid=" + permit_id + "&PermitStatus=" + ("close".equals(actiontype) ? "Awaiting%20Approval%20for%20Completion" : "Work%20In%20Progress") + "&Lat=" + lat + "&lng=" + longi;
        Log.e("url", url);

        // The URL carries the status chosen from actiontype: "close" gives Awaiting Approval for
        // Completion, and any other value, including "update" or null, gives Work In Progress; lat
        // and longi go in as the strings they hold.
        Constants.getClient().get(context, url, new RequestParams("Notes", comments), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Any exception here, such as non-JSON text, an empty Data array or a missing key,
                // is caught below, which closes the dialog and shows the exception text.
                try {
                    String result = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("addCommentsResp", result + " -");

                    JSONObject jsObj = new JSONObject(result);
                    JSONArray jsonArray = jsObj.getJSONArray("Data");

                    // Status is matched case-insensitively against "1"; the dialog stays open on
                    // success because uploadProgress dismisses it.
                    if (jsonArray.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        ResponseID = jsonArray.getJSONObject(0).getString("ResponseID");
                        uploadProgress();
                    } else {
                        pd.dismiss();
                        Toast.makeText(context, jsonArray.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("addCommentsFailure", error.toString() + " -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second step: posts the Base64 photo with method 15, tied to the ResponseID from addComments,
     * so it must only run after that field is set.
     */
    private void uploadProgress() {
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";

        // Every field, including method and v, goes in the POST body here, unlike addComments,
        // which builds its query string by hand.
        RequestParams params = new RequestParams();
        params.put("method", "15");
        params.put("v", "jsmith");
        params.put("Userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("Responseid", ResponseID);
        // encodeImg holds the photo that displayImage encoded.
        params.put("Photo", encodeImg);

        Log.e("ResponseID", "" + ResponseID);

        // A separate client is used, with long limits for a large body: 50000 ms to connect and
        // for the response, and one retry after a 5000 ms pause.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(50000);
        client.setTimeout(50000);
        client.setMaxRetriesAndTimeout(1, 5000);
        client.addHeader("Accept-Encoding", "gzip");

        client.post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Dismissed before parsing, so the dialog closes on every outcome, including a
                // parse error.
                pd.dismiss();
                try {
                    String result = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("uploadProgresssresp", result + " -");

                    JSONObject jsObj = new JSONObject(result);
                    JSONArray jsonArray = jsObj.getJSONArray("Data");
                    JSONObject object = (JSONObject) jsonArray.get(0);

                    // On success the photo taken is deleted, if it is the newest gallery image,
                    // before the screen closes; on failure the screen stays open so the user can
                    // submit again.
                    if (object.getString("Status").equalsIgnoreCase("1")) {
                        //Delete Pic Taken
                        DeletePicTaken();

                        Toast.makeText(context, object.getString("Response"), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(context, object.getString("Response"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Binds the views and listeners; onCreate calls it right after setContentView, before any view
     * is touched.
     */
    private void findids() {
        comments = findViewById(R.id.comments);
        heading = findViewById(R.id.heading);
        back = findViewById(R.id.back);
        submit = findViewById(R.id.submit);
        checkBox = findViewById(R.id.checkBox);
        camera = findViewById(R.id.camera);
        clickCamera = findViewById(R.id.clickCamera);

        back.setOnClickListener(this);
        submit.setOnClickListener(this);
        camera.setOnClickListener(this);
        clickCamera.setOnClickListener(this);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked_status = isChecked;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.camera) {
            // Without camera permission, all three permissions are requested with code 1, and the
            // capture starts from onRequestPermissionsResult once the camera is granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
            } else {
                /**Capture image*/
                imageToUploadUri = ImageUtil.captureImage(this, 101);
            }
        }//end of camera.
        else if (v.getId() == R.id.clickCamera) {
            // Same as the camera view: both views start the same capture with request code 101.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
            } else {
                imageToUploadUri = ImageUtil.captureImage(this, 101);
            }
        }//end of clickCamera.
        else if (v.getId() == R.id.submit) {
            if (comments.getText().length() == 0) {
                Toast.makeText(context, "Please enter your comments.", Toast.LENGTH_LONG).show();
            }/**Image is mandatory*/ else if (imageToUploadUri == null) {
                Toast.makeText(context, "Please add photograph.", Toast.LENGTH_LONG).show();
            } else if (checked_status == false) {
                Toast.makeText(context, "Please agree to terms and conditions.", Toast.LENGTH_LONG).show();
            } else if (CheckInternetUtil.isConnected(context)) {
                addComments(comments.getText().toString());
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        }
    }

    /**
     * The length check needs a result for each of the three permissions, so an interrupted request
     * that returns an empty array is ignored; for code 1 only the camera entry must be granted, so
     * granted, denied, denied still starts a capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /**Permission for camera*/
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length == mPermission.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imageToUploadUri = ImageUtil.captureImage(this, 101);
        }
        /**Permission for location*/
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.length == mPermission.length
                && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
            // Both location entries must be granted; from here the fix logic matches onCreate,
            // including treating a zero coordinate as no fix.
            tracker = new GPSTracker(this);
            tracker.startUsingGPS();
            if (tracker.canGetLocation()) {
                if (tracker == null) {
                    tracker = new GPSTracker(context);
                    tracker.startUsingGPS();
                }
                if (tracker != null && tracker.getLatitude() != 0.0 && tracker.getLongitude() != 0.0) {
                    lat = String.valueOf(tracker.getLatitude());
                    longi = String.valueOf(tracker.getLongitude());
                } else {
                    Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                }
            } else {
                tracker.showSettingsAlert();
            }
        }
    }

    /**
     * Called after a successful capture: compresses the photo file, decodes it for the preview and
     * fills encodeImg for uploadProgress.
     */
    public void displayImage() {
        FileCompressor mCompressor = new FileCompressor(this);
        try {
            // If compression throws, the field keeps the uncompressed file and the rest of the
            // method runs on that.
            imageToUploadUri = mCompressor.compressToFile(imageToUploadUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Gives the path of whichever file compression left in the field.
        String path = imageToUploadUri.getPath();
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            // The stream is closed once decoding is done; it is null if the file could not be
            // opened.
            if (in != null) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null bitmap leaves encodeImg with its previous value, which is empty before the first
        // good capture, and only shows a toast.
        if (bitmap != null) {
            Bitmap bitmapNewPic = Bitmap.createBitmap(bitmap);
            // Mutable ARGB_8888 copy; the encoding below reads back this bitmap from the ImageView
            // rather than the decoded one.
            Bitmap mutableBitmap_new = bitmapNewPic.copy(Bitmap.Config.ARGB_8888, true);
            camera.setImageBitmap(mutableBitmap_new);

            // Encoded here, before a submit can read encodeImg for the upload.
            new Runnable() {
                @Override
                public void run() {
                    // Reads back the bitmap just set on the view; run() is called directly, so
                    // this runs at once on the calling thread.
                    Bitmap bitmap = ((BitmapDrawable) camera.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 80; Base64 then grows the size by 4/3, for example 30000
                    // bytes become 40000 characters, plus the line breaks of
                    // Base64.DEFAULT.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    encodeImg = Base64.encodeToString(byteArray, Base64.DEFAULT);
                }
            }.run();

        } else {
            Toast.makeText(context, "Unable to click image, please try again.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 matches the code passed to ImageUtil.captureImage; any result other than OK or
        // CANCELED is ignored.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                displayImage();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(context, "Image not Captured", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the external MediaStore image with the highest _ID, i.e. the most recently inserted
     * row, only when it is the photo taken here; any other picture, or an empty result, is left.
     */
    private void DeletePicTaken() {
        // DATA supplies the file path that is compared with the captured file.
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        // managedQuery ties the cursor to the activity, which manages it, so it is not closed
        // here.
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");

        if (cursor.moveToFirst()) {
            String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            File imageFile = new File(imageLocation);
            // File.equals compares path strings, so the row's file is deleted only when its path
            // matches imageToUploadUri exactly.
            if (imageFile.equals(imageToUploadUri))
                imageFile.delete();
        }
    }
}
