/*
 * Shows the profile held in the stored LoginUserModel and lets the user change two things, the
 * email address and the profile photo, both sent through uploadDetails. onCreate loads the model,
 * and findids binds the views, makes the detail fields read-only and fills them through
 * populateData. The edit dialog validates an address and uploads it; the camera button asks for
 * permission if needed and starts a capture, whose result reaches onActivityResult, where
 * displayImage compresses the file and fills encodeImg before the upload sends it with the email
 * already shown. On a success status the new email, and the returned photo URL when a photo was
 * sent, are stored in preferences.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import com.solrenex.mModels.LoginUserModel;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.EmailUtils;
import com.solrenex.mUtils.FileCompressor;
import com.solrenex.mUtils.ImageUtil;
import com.solrenex.mUtils.PreferenceUtil;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set at construction to the activity itself and used as the Context for preferences, dialogs
     * and toasts.
     */
    Context context = this;
    TextView name, tv_emailid, phone, start_date, end_date, textView11, textView8, textView7;
    ImageView back, edit, profile_picture, camera;
    Dialog dialog;
    LoginUserModel loginUserModel;
    ProgressDialog pd;

    /**
     * File of the current camera capture: set by ImageUtil.captureImage, swapped by displayImage
     * for the compressed file, and looked up by path in DeletePicTaken.
     */
    File imageToUploadUri = null;
    /**
     * Base64 JPEG of a pending photo, empty when there is none; uploadDetails always sends it, so
     * an email-only change sends an empty photo field, and a successful photo upload empties it
     * again.
     */
    String encodeImg = "";

    EditText stc_no, designation, father_name, blood_group, role_type,
            work_type, department, contractor_agency, control_room;
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * onRequestPermissionsResult compares the result count against this one-entry array.
     */
    String[] mPermission = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // loginUserModel stays null when nothing is stored; populateData reads the employee type
        // from it but every other field from preferences.
        if (PreferenceUtil.getInstance(context).getLoginUserModel() != null) {
            loginUserModel = PreferenceUtil.getInstance(context).getLoginUserModel();
        }
        findids();
    }

    private void openDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_edit_profile);
        TextView heading = dialog.findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.edit_profile));
        ImageView back = dialog.findViewById(R.id.back);
        back.setVisibility(View.GONE);
        EditText email_id = dialog.findViewById(R.id.email_id);

        // The current address is set as a hint, not as text, so the field starts empty and the
        // user has to type a full address.
        email_id.setHint(PreferenceUtil.getInstance(context).getLoginUserModel().getEmailID());

        Button submit = dialog.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty, then format through EmailUtils, then connectivity;
                // the dialog stays open until a success response dismisses it.
                if (email_id.getText().length() == 0) {
                    email_id.setError("Please enter email id.");
                } else if (EmailUtils.isEmailInvalid(email_id.getText().toString())) {
                    email_id.setError("Please enter valid email id.");
                } else {
                    if (CheckInternetUtil.isConnected(context)) {
                        uploadDetails(email_id.getText().toString());
                    } else {
                        DialogUtil.showNoInternetDialog(context);
                    }
                }
            }
        });
        dialog.show();
    }

    private void populateData() {
        String empName = PreferenceUtil.getInstance(context).getLoginUserModel().getContactName();
        String empEmail = PreferenceUtil.getInstance(context).getLoginUserModel().getEmailID();
        String empMobile = PreferenceUtil.getInstance(context).getLoginUserModel().getMobileNo();

        String empStartDate = PreferenceUtil.getInstance(context).getLoginUserModel().getStartDate();
        String empEndDate = PreferenceUtil.getInstance(context).getLoginUserModel().getEndDate();
        String str_designation = PreferenceUtil.getInstance(context).getLoginUserModel().getDesignation();
        String str_fathername = PreferenceUtil.getInstance(context).getLoginUserModel().getFatherName();
        String str_blood_group = PreferenceUtil.getInstance(context).getLoginUserModel().getBloodGroup();
        String str_stc_number = PreferenceUtil.getInstance(context).getLoginUserModel().getSTCNo();
        String str_photo = PreferenceUtil.getInstance(context).getLoginUserModel().getPhoto();

        String str_parent = PreferenceUtil.getInstance(context).getLoginUserModel().getParent();
        String str_department = PreferenceUtil.getInstance(context).getLoginUserModel().getDepartmentName();
        String str_worktype = PreferenceUtil.getInstance(context).getLoginUserModel().getWorkType();
        String str_controlroom = PreferenceUtil.getInstance(context).getLoginUserModel().getControlRoom();
        // Role type is kept in preferences on its own, not in the login model.
        String str_roletype = PreferenceUtil.getInstance(context).getRoleType();

        Log.e("str_emp_name", empName + " -" + str_photo);
        name.setText(empName);
        tv_emailid.setText(empEmail);
        phone.setText(empMobile);
        start_date.setText(empStartDate);
        end_date.setText(empEndDate);
        stc_no.setText(str_stc_number);
        designation.setText(str_designation);
        father_name.setText(str_fathername);
        blood_group.setText(str_blood_group);
        department.setText(str_department);
        work_type.setText(str_worktype);
        control_room.setText(str_controlroom);
        role_type.setText(str_roletype);
        contractor_agency.setText(str_parent);
        try {
            // Errors Picasso raises at once, such as for an unusable path string, fall back to the
            // bundled user image; download failures happen later and are not caught here.
            Picasso.get().load(str_photo).into(profile_picture);
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.get().load(R.drawable.user_image).into(profile_picture);
        }


        // Start date, end date and STC number, with their labels, apply only to the Outsourced
        // employee type (case ignored); every other type hides them.
        if (!loginUserModel.getEmployeeType().equalsIgnoreCase("Outsourced")) {
            textView7.setVisibility(View.GONE);
            start_date.setVisibility(View.GONE);
            textView8.setVisibility(View.GONE);
            end_date.setVisibility(View.GONE);
            textView11.setVisibility(View.GONE);
            stc_no.setVisibility(View.GONE);
        }
    }


    private void uploadDetails(String emailId) {

        // Not cancelable, so the user cannot start a second request while one is pending; both
        // callbacks dismiss it.
        pd = new ProgressDialog(ProfileActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // The endpoint comes from the site URL stored in preferences; the action is selected by
        // the method field.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";

        RequestParams params = new RequestParams();
            params.put("method", "22");
        params.put("v", "AUTH_ID_PLACEHOLDER");
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("emailid", emailId);
        params.put("photo", encodeImg);

        Log.e("jsonParams", "" + params);
        AsyncHttpClient client = new AsyncHttpClient();
        // 50 s connect and socket timeouts, and one retry 5 s after a failure.
        client.setConnectTimeout(50000);
        client.setTimeout(50000);
        client.setMaxRetriesAndTimeout(1,5000);
        client.addHeader("Accept-Encoding", "gzip");
        client.post(ProfileActivity.this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"

                pd.dismiss();
                try {
                    // The reply must be an object whose Data array holds the result first, with
                    // Status, Response and, for a photo upload, Photo; any other shape throws and
                    // is only logged, leaving the dialog open.
                    String str = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("profileresp", str + " -");
                    JSONObject jsonObject = new JSONObject(str);
                    JSONArray jsonArray = jsonObject.getJSONArray("Data");
                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(0);
                    // Only Status 1 counts as success; any other value just shows the server's
                    // Response text and stores nothing.
                    if (jsonObject1.getString("Status").equalsIgnoreCase("1")) {
                        PreferenceUtil.getInstance(context).setEmailID(emailId);
                        tv_emailid.setText(emailId);
                        // A non-empty encodeImg marks this request as carrying a photo; the URL
                        // the server returns, not the local file, becomes the stored photo.
                        if (!encodeImg.isEmpty()) {
                            PreferenceUtil.getInstance(context).setPhoto(jsonObject1.getString("Photo"));
                            // Deletes the uploaded photo's file through its media store entry, if
                            // it has one.
                            DeletePicTaken();
                            encodeImg = "";
                            Log.e("jsonObject", jsonObject1.getString("Photo") + "-");
                            Log.e("jsonObject1111", PreferenceUtil.getInstance(context).getLoginUserModel().getPhoto() + "-");
                        }
                        Toast.makeText(context, jsonObject1.getString("Response"), Toast.LENGTH_LONG).show();
                        // dialog is null when the upload came from the camera before the edit
                        // dialog was ever opened.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        Toast.makeText(context, jsonObject1.getString("Response"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // called when the request fails or the server returns an error status
                pd.dismiss();
                // On failure nothing is stored and encodeImg keeps its value, so a later upload
                // from the edit dialog sends the same photo again.
                throwable.printStackTrace();
                Toast.makeText(context, throwable.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Capture starts only when the single requested permission came back granted; after a
        // denial nothing happens until the camera is tapped again.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length == mPermission.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imageToUploadUri = ImageUtil.captureImage(this, 101);
        }
    }

    public void displayImage() {
        FileCompressor mCompressor = new FileCompressor(this);
        try {
            // If compression throws, imageToUploadUri keeps the uncompressed capture and the rest
            // of the method works on that file.
            imageToUploadUri = mCompressor.compressToFile(imageToUploadUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileInputStream fis = null;
        try {
            // A missing file leaves fis null; decodeStream then returns null and the else branch
            // shows the retry toast.
            fis = new FileInputStream(imageToUploadUri.getPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Create Bitmap of file
        Bitmap myBitmap = BitmapFactory.decodeStream(fis);
        try {
            if (fis != null) fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (myBitmap != null) {

            // setImageBitmap wraps the copy in a BitmapDrawable, which the cast inside the
            // Runnable relies on.
            Bitmap mutableBitmap = Bitmap.createBitmap(myBitmap).copy(Bitmap.Config.ARGB_8888, true);
            profile_picture.setImageBitmap(mutableBitmap);

            // JPEG compression and Base64 encoding run here, before onActivityResult sends the
            // upload, so encodeImg holds the photo when uploadDetails reads it.
            new Runnable() {
                public void run() {
                    BitmapDrawable drawable = (BitmapDrawable) profile_picture.getDrawable();
                    Bitmap imagebitmap = drawable.getBitmap();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Quality 80 out of 100; Base64.DEFAULT wraps the output in lines, and the
                    // string goes out as a form field.
                    imagebitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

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
        switch (requestCode) {
            // 101 matches the request code passed to ImageUtil.captureImage; other codes are left
            // to the superclass.
            case 101:

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        displayImage();
                        if (CheckInternetUtil.isConnected(context)) {
                            // The email sent is whatever tv_emailid shows, so a photo upload
                            // resubmits the unchanged address; if displayImage could not decode
                            // the file, the request still goes out with encodeImg as it stood.
                            uploadDetails(tv_emailid.getText().toString());
                        } else {
                            DialogUtil.showNoInternetDialog(context);
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(context, "Image not Captured", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }


    private void DeletePicTaken() {
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
        };
        // Only the entry of the uploaded photo's file, so no other image is touched. Nothing is
        // deleted when there are no rows.
        final Cursor cursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{imageToUploadUri.getPath()}, "_id DESC");
        // Sorting by _id DESC puts the newest matching entry first, and only that row's file is
        // deleted.
        if (cursor.moveToFirst()) {
            String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            File file = new File(fullPath);
            // The result of delete is ignored, and only the file on disk is removed; this code
            // does not touch the media store row.
            file.delete();
        }
    }

    private void findids() {
        textView11 = findViewById(R.id.textView11);
        textView7 = findViewById(R.id.textView7);
        textView8 = findViewById(R.id.textView8);
        name = findViewById(R.id.name_approved);
        tv_emailid = findViewById(R.id.emailid);
        phone = findViewById(R.id.phone);
        back = findViewById(R.id.back);
        edit = findViewById(R.id.edit);
        profile_picture = findViewById(R.id.profile_picture);
        camera = findViewById(R.id.camera);

        start_date = findViewById(R.id.start_date);
        end_date = findViewById(R.id.end_date);
        stc_no = findViewById(R.id.stc_no);
        designation = findViewById(R.id.designation);
        father_name = findViewById(R.id.father_name);
        blood_group = findViewById(R.id.blood_group);
        role_type = findViewById(R.id.role_type);
        work_type = findViewById(R.id.work_type);
        contractor_agency = findViewById(R.id.contractor_agency);
        control_room = findViewById(R.id.control_room);
        department = findViewById(R.id.department);

        // Detail fields are display-only; email and photo change only through the dialog and
        // camera flows.
        stc_no.setEnabled(false);
        designation.setEnabled(false);
        father_name.setEnabled(false);
        blood_group.setEnabled(false);
        role_type.setEnabled(false);
        work_type.setEnabled(false);
        contractor_agency.setEnabled(false);
        control_room.setEnabled(false);
        department.setEnabled(false);

        back.setOnClickListener(this);
        edit.setOnClickListener(this);
        camera.setOnClickListener(this);
        // Called last because it writes into every view bound above.
        populateData();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.edit) {
            openDialog();
        } else if (view.getId() == R.id.camera) {
            // When the permission is missing, the capture resumes in onRequestPermissionsResult
            // instead of here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
            } else {
                imageToUploadUri = ImageUtil.captureImage(ProfileActivity.this, 101);
            }
        }
    }
}
