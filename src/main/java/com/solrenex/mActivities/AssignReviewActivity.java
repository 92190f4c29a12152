/*
 * Runs the reviewer's step on a permit: assign it to further reviewers, or approve or reject it.
 * onCreate starts location tracking and loads the hot or cold terms page. It then calls
 * reviewerList (method 20), which fills the staff and issuer pickers and chains to
 * getfireandsafety (method 32) for the fire picker. Picks are kept per slot in reviewlistmap. The
 * Update button runs validate: assign posts method 30 straight away through sendDetail, while
 * approve and reject first need the device within 100 m of the site, then a camera photo whose
 * Base64 JPEG onActivityResult sends through sendapprovedetail (method 31). The action field, set
 * by the three choice buttons, decides which request is made.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssignReviewActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView back;
    TextView heading,assign_review,approve,reject;
    Button update;
    CheckBox verify;
    WebView terms_webview;
    EditText comments;
    /**
     * Each picker fills one slot of reviewlistmap: staff, issuer and fire.
     */
    AutoCompleteTextView reviewer_staff,reviewer_from_issuer,reviewer_from_fire;
    LinearLayout reviewer_layout;
    /**
     * Used as the context for every dialog, toast and request, and cast back to Activity for
     * permission and camera calls.
     */
    Context context = this;
    /**
     * Keyed by ContactID, so a later row with the same ContactID replaces an earlier one. Each of
     * the two list requests replaces it with a new empty map before its call.
     */
    TreeMap<String,ReviewerModel> reviewerModelHashMap =new TreeMap<>();
    /**
     * Rows from method 20, shared by the staff and issuer adapters; rows are appended and never
     * cleared.
     */
    List<ReviewerModel> reviewlist =new ArrayList<>();
    /**
     * Rows from method 32, shown only in the fire picker.
     */
    List<ReviewerModel> reviewfirelist =new ArrayList<>();
    /**
     * Slot name to chosen ContactID, with "" meaning empty. A slot exists only once its list
     * request has succeeded. The duplicate check in each picker scans every value here.
     */
    HashMap<String,String> reviewlistmap =new HashMap<>();
    /**
     * Created fresh by each sendDetail call and dismissed in each of its response paths.
     */
    ProgressDialog pd;
    /**
     * Pipe-joined ContactIDs with a leading pipe, such as "|12|34". sendDetail empties it before
     * building; validate appends to it.
     */
    String ids="";
    /**
     * File the camera app writes the full-size photo to; onActivityResult reads it back.
     */
    File mPhotoFile;
    /**
     * Path of the compressed JPEG copy that onActivityResult writes.
     */
    String fileTemp="";
    // The photo taken for approve or reject, Base64, sent with methods 31 and 30.
    String encodedPhoto="";
    /**
     * Empty until a choice button is tapped, then "assign", "approve" or "reject". validate sends
     * any value other than "assign" down the approve or reject path.
     */
    String action="";
    /**
     * Request codes for the camera result and for the camera permission prompt.
     */
    private static final int REQUEST_CODE_Camera = 2;
    private static final int Permission_CODE = 3;
    String[] mPermission = new String[]{Manifest.permission.CAMERA};
    /**
     * Set to true when a pick with a non-empty ContactID is accepted; nothing here sets it back to
     * false.
     */
    boolean reviewerselected;
    /**
     * Set by either signature dialog's OK button.
     */
    Bitmap signaturebitmap;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Null until the first fix arrives. Both are set together in every handler, so a non-null
     * latitude means longitude is set too.
     */
    String latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.activity_assign_review);
        update = (Button) findViewById(R.id.update);
        verify = (CheckBox) findViewById(R.id.verify);
        terms_webview = (WebView) findViewById(R.id.terms_webview);
        comments = (EditText) findViewById(R.id.comments);
        reviewer_layout = (LinearLayout) findViewById(R.id.reviewer_layout);
        back =    (ImageView) findViewById(R.id.back);
        heading =    (TextView) findViewById(R.id.heading);
        assign_review =    (TextView) findViewById(R.id.assign_review);
        approve =    (TextView) findViewById(R.id.approve);
        reject =    (TextView) findViewById(R.id.reject);
        reviewer_staff =  (AutoCompleteTextView) findViewById(R.id.reviewer_staff);
        reviewer_from_issuer = (AutoCompleteTextView) findViewById(R.id.reviewer_from_issuer);
        reviewer_from_fire = (AutoCompleteTextView) findViewById(R.id.reviewer_from_fire);

        heading.setText("Update Permit");
        // High-accuracy updates asked for every 10 s and accepted no faster than every 5 s.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        // Every location in a batch is read, so the last non-null one wins. The callback removes
        // itself after the first batch that holds one.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                for (Location location : locations) {
                    if (location != null) {
                        // Update latitude and longitude
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                        // Stop updates if the location is retrieved
                        if (mFusedLocationClient != null) {
                            mFusedLocationClient.removeLocationUpdates(this);
                        }
                    }
                }
            }
        };

        // The cached fix, if any, fills the coordinates at once. When there is none, updates are
        // asked for as a fallback.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, location -> {
                    if (location != null) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    } else {
                        // If location is null, start location updates
                        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                });

        // Start location updates at startup
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // The PermitType extra must be present: if it is missing, equalsIgnoreCase is called on
        // null and throws. Any value other than "Hot", in any case, loads the cold terms.
        if (getIntent().getStringExtra("PermitType").equalsIgnoreCase("Hot")) {
            terms_webview.loadUrl("file:///android_asset/hot_terms.html");
        } else {
            terms_webview.loadUrl("file:///android_asset/cold_terms.html");
        }

        // The activity is the one listener for all five views; onClick tells them apart by view
        // id.
        back.setOnClickListener(this);
        assign_review.setOnClickListener(this);
        approve.setOnClickListener(this);
        reject.setOnClickListener(this);
        update.setOnClickListener(this);

        // The reviewer pickers stay hidden until "assign" is chosen in onClick.
        reviewer_layout.setVisibility(View.GONE);

        if (CheckInternetUtil.isConnected(context)) {
            // Loads the staff and issuer lists; on success it goes on to load the fire list.
            reviewerList();
        } else {
            DialogUtil.showNoInternetDialog(context);
        }
    }

    /**
     * When the camera permission is not yet held, this only shows the prompt and takes no photo.
     * The photo is started only when the permission is already granted.
     */
    public void uploadDocument() {
        if (ActivityCompat.checkSelfPermission(context, mPermission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, mPermission, Permission_CODE);
        } else {
            dispatchTakePictureIntent();
        }

    }

    /**
     * Does nothing when no camera app can handle the capture intent, or when the output file can't
     * be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The FileProvider authority is the package name plus ".provider"; it has to match
                // the provider declared with that authority, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", photoFile);
                // Kept because, with EXTRA_OUTPUT set, the image is written to this file and
                // onActivityResult has to read it from there.
                mPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_CODE_Camera);
            }
        }
    }

    /**
     * The name has the time to the second plus the random part createTempFile adds, so two photos
     * in the same second still get different files in the app's external files directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir("/");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or any other request code leaves encodedPhoto as it was and sends
        // nothing.
        if (requestCode == REQUEST_CODE_Camera && resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            try {
                // Gives a bitmap no larger than 612x816, already turned upright from the EXIF tag.
                bitmap = compressImage(mPhotoFile.getPath());
                fileTemp = getFilename();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Re-encoded at JPEG quality 100; the same bytes become both the Base64 string and
                // the file copy.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                byte[] byteArray = bytes.toByteArray();
                encodedPhoto = Base64.encodeToString(byteArray, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(fileTemp);
                fos.write(byteArray);
                fos.flush();
                fos.close();

                if (CheckInternetUtil.isConnected(context)) {
                    // validate only reaches the camera for approve or reject, so in that flow this
                    // goes to sendapprovedetail.
                    if (action.equalsIgnoreCase("assign")) {
                        sendDetail();
                    } else {
                        sendapprovedetail();
                    }

                } else {
                    DialogUtil.showNoInternetDialog(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog can't be cancelled from outside, so only its three buttons close it. OK scales
     * the drawn signature to 300x300, lays it over the given image and sends for the current
     * action. Clear closes this dialog and opens a fresh one on the same image.
     */
    private void openSignatureDialog(Bitmap image) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.signaure_layout);
        dialog.setCancelable(false);
        SignatureView signature = (SignatureView) dialog.findViewById(R.id.sign);
        TextView ok = (TextView) dialog.findViewById(R.id.okbtn);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView clear = (TextView) dialog.findViewById(R.id.clearbtn);
        cancel.setOnClickListener(view -> dialog.dismiss());

        ok.setOnClickListener(view -> {
            signaturebitmap = processingBitmap(image, Bitmap.createScaledBitmap(signature.getImage(), 300, 300, true));
            dialog.dismiss();
            if (CheckInternetUtil.isConnected(context)) {
                if (action.equalsIgnoreCase("assign")) {
                    sendDetail();
                } else {
                    sendapprovedetail();
                }

            } else {
                DialogUtil.showNoInternetDialog(context);
            }

        });
        clear.setOnClickListener(view -> {
            signaturebitmap = null;
            signature.clearSignature();
            dialog.dismiss();
            openSignatureDialog(image);
        });
        dialog.show();
    }

    /**
     * The canvas takes the larger width and the larger height of the two bitmaps. Both are drawn
     * at the top-left corner, the watermark at alpha 128 of 255, which is about half opacity. For
     * example, a 612x816 photo and a 300x300 signature give a 612x816 result with the signature
     * faded into its top-left. Any exception returns null.
     */
    private Bitmap processingBitmap(Bitmap src, Bitmap watermark) {
        Bitmap result = null;
        try {
            int w = Math.max(src.getWidth(), watermark.getWidth());
            int h = Math.max(src.getHeight(), watermark.getHeight());
            Bitmap.Config config = src.getConfig();
            // A bitmap can report a null config, so ARGB_8888 is used then.
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            result = Bitmap.createBitmap(w, h, config);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(src, 0, 0, null);
            Paint paint = new Paint();
            paint.setAlpha(128);
            canvas.drawBitmap(watermark, 0, 0, paint);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The file is named with the current time in milliseconds, in the app's external files
     * directory, which is created if it does not exist.
     */
    public String getFilename() {
        File file = context.getExternalFilesDir("/");
        if (!file.exists()) {
            file.mkdirs();
        }

        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Decodes twice: first bounds only, to find a target size that fits in 612x816 and keeps the
     * aspect ratio, then sampled down, drawn scaled into a bitmap of exactly that size, and
     * finally rotated by the EXIF tag.
     */
    public Bitmap compressImage(String filePath) {

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / actualHeight;
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float maxRatio = maxWidth / maxHeight;

        // Images already within 612x816 keep their size. Example, 4000x3000: the ratio 1.33 is
        // above 0.75, so the scale is 612/4000 = 0.153, giving 612x459. For 3000x5000: 0.6 is
        // below 0.75, so the scale is 816/5000 = 0.1632, giving 489x816. An image of exactly 0.75,
        // such as 3000x4000, goes straight to 612x816.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // For 4000x3000 aimed at 612x459 this gives 4, so the decoded bitmap is 1000x750 rather
        // than full size.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];

        try {
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the sampled decode, outWidth and outHeight hold the decoded size, so with the
        // example above both ratios are 612/1000 = 0.612 and 459/750 = 0.612.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        // Scale around the bottom-right corner so the decoded image fills the target bitmap
        float pivotX = actualWidth;
        float pivotY = actualHeight;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, pivotX, pivotY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // In the example the bitmap is drawn at (612-1000, 459-750) = (-388, -291). Scaling by
        // 0.612 around (612, 459) moves that corner to 612 - 0.612*1000 = 0, so the image exactly
        // covers the 612x459 target.
        canvas.drawBitmap(bmp, pivotX - bmp.getWidth(), pivotY - bmp.getHeight(), new Paint(Paint.FILTER_BITMAP_FLAG));

        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // A missing tag reads as 0, which, like any value not handled below, leaves the matrix
            // as identity and the image unrotated.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // A 90 or 270 degree turn swaps the sides, so 612x459 becomes 459x612. If EXIF can't
            // be read, the catch below returns the unrotated bitmap.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scaledBitmap;

    }

    /**
     * Returns the largest power of two for which both halved sides, divided by it, still reach the
     * requested size, or 1 when the image is no larger than needed. Example: 3000x4000 to 612x816
     * has halves 1500 and 2000; 1 and 2 pass (750 >= 612, 1000 >= 816), 4 fails (375 < 612), so
     * the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * GETs method 32 for reviewers of department "21" in the permit's control room. It is called
     * only from reviewerList's success handler, so the fire picker loads after the staff and
     * issuer pickers.
     */
    public void getfireandsafety() {
        reviewerModelHashMap =new TreeMap<>();
        final String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "32");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("ControlRoomID", getIntent().getStringExtra("ControlRoomID"));
        requestParams.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        requestParams.put("RoleType","Reviewer");
        requestParams.put("DeptID","21");
        Log.e("urlof32", requestParams.toString());
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String outputStr = new String(response, StandardCharsets.UTF_8);
                    Log.e("respof32", outputStr);
                    JSONObject jsonObject_base = new JSONObject(outputStr);
                    JSONArray jsonListData = jsonObject_base.getJSONArray("Data");
                    JSONObject jsonObject = jsonListData.getJSONObject(0);
                    String status = jsonObject.getString("Status");

                    // Only the first element's Status decides success. On success every element of
                    // Data is read as a reviewer row. If Data is missing or empty, no list is
                    // shown and the user is told there was no response.
                    if (status.equalsIgnoreCase("1")) {
                        for (int i = 0; i < jsonListData.length(); i++) {
                            JSONObject jsonObject1 = jsonListData.getJSONObject(i);
                            ReviewerModel reviewerModel=new ReviewerModel();
                            reviewerModel.setContactID(jsonObject1.getString("ContactID"));
                            reviewerModel.setDepartmentID(jsonObject1.getString("DepartmentID"));
                            reviewerModel.setName(jsonObject1.getString("Name"));
                            reviewerModel.setDepartmentID(jsonObject1.getString("DepartmentID"));
                            reviewerModel.setDepartment(jsonObject1.getString("Department"));
                            reviewerModel.setAddress(jsonObject1.getString("Address"));
                            reviewerModel.setAgency(jsonObject1.getString("Agency"));
                            reviewerModel.setControlRoom(jsonObject1.getString("ControlRoom"));
                            if(jsonObject1.has("Issuer")) {
                                reviewerModel.setIssuer(jsonObject1.getString("Issuer"));
                            }
                            reviewerModel.setWorkType(jsonObject1.getString("WorkType"));
                            reviewfirelist.add(reviewerModel);
                            reviewerModelHashMap.put(jsonObject1.getString("ContactID"),reviewerModel);
                        }
                        // The fire slot is created empty only here, so it exists only after this
                        // request succeeds.
                        reviewlistmap.put("fire","");

                        ReviewerListAdapter reviewerListAdapter=new ReviewerListAdapter(context,reviewfirelist);
                        reviewer_from_fire.setThreshold(0);
                        reviewer_from_fire.setAdapter(reviewerListAdapter);
                        reviewerListAdapter.notifyDataSetChanged();
                        // Any touch opens the full dropdown without typing. Returning false lets
                        // the field still handle the touch itself, for focus and cursor placement.
                        reviewer_from_fire.setOnTouchListener((view1, motionEvent) -> {
                            try {
                                reviewer_from_fire.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });

                        reviewer_from_fire.setOnItemClickListener((parent, view, position, id) -> {
                            // Puts the chosen name in the field and returns its ContactID.
                            String contactID=autoReviewer(parent,view,position,id,reviewer_from_fire);
                            // A contact already held by any slot is rejected. The field and its
                            // slot are cleared together.
                            if(!new ArrayList<>(reviewlistmap.values()).contains(contactID)) {
                                // An empty ContactID is still stored in the slot, but it does not
                                // count as a selection.
                                if(contactID.length()>0){
                                    reviewerselected=true;
                                }
                                reviewlistmap.remove("fire");
                                reviewlistmap.put("fire",contactID);
                            }else{
                                reviewer_from_fire.setText("");
                                reviewlistmap.put("fire","");
                                DialogUtil.showToast("Already Added",context,true);
                            }
                        });

                    } else {
                        // A status other than "1" shows the server's Response text and wires up no
                        // picker.
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                e.printStackTrace();
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * GETs method 20 for the permit's control room; this call sends the control room key as
     * lowercase "controlroomid". The staff and issuer pickers both use the rows it returns.
     */
    private void reviewerList() {
        reviewerModelHashMap =new TreeMap<>();
        final String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "20");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("controlroomid", getIntent().getStringExtra("ControlRoomID"));
        requestParams.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());

        Log.e("urlof20", requestParams.toString());
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String outputStr = new String(response, StandardCharsets.UTF_8);
                    Log.e("respof20", outputStr);
                    JSONObject jsonObject_base = new JSONObject(outputStr);
                    JSONArray jsonListData = jsonObject_base.getJSONArray("Data");
                    JSONObject jsonObject = jsonListData.getJSONObject(0);
                    String status = jsonObject.getString("Status");

                    if (status.equalsIgnoreCase("1")) {
                        for (int i = 0; i < jsonListData.length(); i++) {
                            JSONObject jsonObject1 = jsonListData.getJSONObject(i);
                            ReviewerModel reviewerModel=new ReviewerModel();
                            reviewerModel.setContactID(jsonObject1.getString("ContactID"));
                            reviewerModel.setDepartmentID(jsonObject1.getString("DepartmentID"));
                            reviewerModel.setName(jsonObject1.getString("Name"));
                            reviewerModel.setDepartmentID(jsonObject1.getString("DepartmentID"));
                            reviewerModel.setDepartment(jsonObject1.getString("Department"));
                            reviewerModel.setAddress(jsonObject1.getString("Address"));
                            reviewerModel.setAgency(jsonObject1.getString("Agency"));
                            reviewerModel.setControlRoom(jsonObject1.getString("ControlRoom"));
                            if(jsonObject1.has("Issuer")) {
                                reviewerModel.setIssuer(jsonObject1.getString("Issuer"));
                            }
                            reviewerModel.setWorkType(jsonObject1.getString("WorkType"));
                            reviewlist.add(reviewerModel);
                            reviewerModelHashMap.put(jsonObject1.getString("ContactID"),reviewerModel);
                        }
                        // Both slots start empty. They are created only on success, so a failed
                        // load leaves them out of sendDetail's AssignTo list.
                        reviewlistmap.put("staff","");
                        reviewlistmap.put("issuer","");

                        ReviewerListAdapter reviewerListAdapter=new ReviewerListAdapter(context,reviewlist);
                        // Unlike the other two fields, the staff field keeps its default
                        // threshold, but the touch listener below still opens its dropdown on
                        // touch.
                        reviewer_staff.setAdapter(reviewerListAdapter);
                        reviewerListAdapter.notifyDataSetChanged();
                        reviewer_staff.setOnTouchListener((view1, motionEvent) -> {
                            try {
                                reviewer_staff.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });

                        reviewer_staff.setOnItemClickListener((parent, view, position, id) -> {
                            String contactID=autoReviewer(parent,view,position,id,reviewer_staff);
                            if(!new ArrayList<>(reviewlistmap.values()).contains(contactID)) {
                                if(contactID.length()>0){
                                    reviewerselected=true;
                                }
                                reviewlistmap.remove("staff");
                                reviewlistmap.put("staff",contactID);
                            }else{
                                reviewer_staff.setText("");
                                reviewlistmap.put("staff","");
                                DialogUtil.showToast("Already Added",context,true);
                            }
                        });


                        // A second adapter over the same list, so the issuer field has its own
                        // adapter object while showing the same rows as the staff field.
                        ReviewerListAdapter reviewerListAdapter1=new ReviewerListAdapter(context,reviewlist);
                        reviewer_from_issuer.setThreshold(0);
                        reviewer_from_issuer.setAdapter(reviewerListAdapter1);
                        reviewerListAdapter1.notifyDataSetChanged();
                        reviewer_from_issuer.setOnTouchListener((view1, motionEvent) -> {
                            try {
                                reviewer_from_issuer.showDropDown();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        });

                        reviewer_from_issuer.setOnItemClickListener((parent, view, position, id) -> {
                            String contactID=autoReviewer(parent,view,position,id,reviewer_from_issuer);
                            if(!new ArrayList<>(reviewlistmap.values()).contains(contactID)) {
                                if(contactID.length()>0){
                                    reviewerselected=true;
                                }
                                reviewlistmap.remove("issuer");
                                reviewlistmap.put("issuer",contactID);
                            }else{
                                reviewer_from_issuer.setText("");
                                reviewlistmap.put("issuer","");
                                DialogUtil.showToast("Already Added",context,true);
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                    // Runs whatever the status is, but not after a parse exception or a failed
                    // request, so in those cases the fire picker stays empty.
                    getfireandsafety();
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                e.printStackTrace();
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * JPEG at quality 100, then Base64 with DEFAULT flags, which adds line breaks to the output.
     */
    private String getEncodedString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return encoded;
    }

    /**
     * POSTs method 30 with the picked reviewers, the comments and encodedPhoto. On the assign path
     * no photo is taken first, so photo carries whatever encodedPhoto already holds, "" if no
     * photo was taken.
     */
    public void sendDetail() {
        pd = new ProgressDialog(AssignReviewActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        final String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "30");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        requestParams.put("permitid", getIntent().getStringExtra("PermitID"));
        // Rebuilt from the slots on each call. HashMap order is not fixed, so the order of the IDs
        // can vary. Example: staff "12", issuer "", fire "34" gives "|12|34", and AssignTo is sent
        // as "12|34"; no picks send "".
        ids="";
        for (Map.Entry<String, String> entry : reviewlistmap.entrySet())
        {
            if(!entry.getValue().trim().equalsIgnoreCase("")) {
                ids += "|" + entry.getValue();
            }
        }
        Log.e("idss",ids);
        requestParams.put("AssignTo", ids.length()!=0?ids.substring(1): "");
        requestParams.put("comments", comments.getText().toString());
        requestParams.put("photo", encodedPhoto);
        requestParams.put("RoleType", "Reviewer");
        Log.e("requestParams", requestParams+" -");
        Constants.getClient().post(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                pd.dismiss();
                try {
                    String outputStr = new String(response, StandardCharsets.UTF_8);
                    Log.e("Resp", outputStr+" -");
                    JSONObject jsonObject_base = new JSONObject(outputStr);
                    JSONArray jsonListData = jsonObject_base.getJSONArray("Data");
                    JSONObject jsonObject = jsonListData.getJSONObject(0);
                    String status = jsonObject.getString("Status");

                    if (status.equalsIgnoreCase("1")) {
                        Toast.makeText(context, jsonListData.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();

                        Intent intent=new Intent(context, DashActivity.class);
                        startActivity(intent);
                        // finishAffinity closes this activity and those below it in the task, so
                        // Back from the dashboard does not return here.
                        finishAffinity();

                    } else {
                        Toast.makeText(context, jsonListData.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                pd.dismiss();
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Approve sends PermitStatus "Complete" with ApprovalStatus "1". Any other action, reject
     * here, sends "Awaiting Approval for Completion" with "0". PermitID and responseId come from
     * the intent extras. No progress dialog is shown during the call.
     */
    public void sendapprovedetail() {
        RequestParams requestParams = new RequestParams();
        String approval="0";
        if(action.equalsIgnoreCase("approve")) {
            requestParams.put("PermitStatus", "Complete");
            approval="1";
        }else{
            requestParams.put("PermitStatus", "Awaiting Approval for Completion");
            approval="0";
        }
        final String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        requestParams.put("method", "31");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("PermitID", getIntent().getStringExtra("PermitID"));
        requestParams.put("userid", PreferenceUtil.getInstance(getApplicationContext()).getUser_id());
        requestParams.put("ResponseID", getIntent().getStringExtra("responseId"));
        requestParams.put("Remarks", comments.getText().toString());
        requestParams.put("ApprovalStatus", approval);
        requestParams.put("RoleType", "Reviewer");
        requestParams.put("photo", encodedPhoto);
        Log.e("urlof31", requestParams.toString());
        Constants.getClient().post(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String outputStr = new String(response, StandardCharsets.UTF_8);
                    Log.e("respof31", outputStr);
                    JSONObject jsonObject_base = new JSONObject(outputStr);
                    JSONArray jsonListData = jsonObject_base.getJSONArray("Data");
                    JSONObject jsonObject = jsonListData.getJSONObject(0);
                    String status = jsonObject.getString("Status");

                    if (status.equalsIgnoreCase("1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(jsonObject.getString("Response"));
                        // Only OK leaves the screen: it opens the dashboard and finishes this
                        // activity alone.
                        builder.setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(context, DashActivity.class);
                            startActivity(intent);
                            finish();
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else {
                        // A status other than "1" keeps the user here with the server's Response
                        // text.
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    DialogUtil.showToast("No response from Server", context, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable e) {
                e.printStackTrace();
                DialogUtil.showToast("No response from Server", context, false);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The three choice buttons each set action, mark themselves with their own coloured ripple
        // and set the other two to white. The reviewer pickers are shown only for assign. Update
        // runs validate.
        if(view.getId()==R.id.back)
        {
            finish();
        }else if(view.getId()==R.id.assign_review)
        {
            action="assign";
            assign_review.setBackground(ContextCompat.getDrawable(this, R.drawable.rippleyellow));
            approve.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            reject.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            reviewer_layout.setVisibility(View.VISIBLE);
        }
        else if(view.getId()==R.id.approve)
        {
            action="approve";
            assign_review.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            approve.setBackground(ContextCompat.getDrawable(this, R.drawable.ripplegreen));
            reject.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            reviewer_layout.setVisibility(View.GONE);
        }else if(view.getId()==R.id.reject)
        {
            action="reject";
            assign_review.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            approve.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_white));
            reject.setBackground(ContextCompat.getDrawable(this, R.drawable.ripplered));
            reviewer_layout.setVisibility(View.GONE);
        }else if(view.getId()==R.id.update)
        {
            validate();
        }

    }

    /**
     * Checks run in order and stop at the first failure, with a toast. Assign needs a reviewer,
     * comments and the terms checkbox, then sends at once without photo or location. Approve and
     * reject need comments, the checkbox and a location fix, and the device must be within 100 m
     * of the site before the camera opens.
     */
    public void validate()
    {
        if(action.equalsIgnoreCase("assign")) {
            // Any non-empty slot value makes ids non-empty, which is what passes the reviewer
            // check below.
            for (Map.Entry<String, String> entry : reviewlistmap.entrySet())
            {
                if(!entry.getValue().trim().equalsIgnoreCase("")) {
                    ids += "|" + entry.getValue();
                }
            }
            ids.replace("|","");
            if(ids.length()==0)
            {
                Toast.makeText(context,"Please add atleast one reviewer.",Toast.LENGTH_SHORT).show();
            }else if(comments.getText().length()==0)
            {
                Toast.makeText(context,"Please add comments.",Toast.LENGTH_SHORT).show();
            }else if(!verify.isChecked())
            {
                Toast.makeText(context,"Please select term and conditions checkbox.",Toast.LENGTH_SHORT).show();
            }else{

                if (CheckInternetUtil.isConnected(context)) {
                    if (action.equalsIgnoreCase("assign")) {
                        sendDetail();
                    }

                } else {
                    DialogUtil.showNoInternetDialog(context);
                }
            }
        }else{
            if(comments.getText().length()==0)
            {
                Toast.makeText(context,"Please add comments.",Toast.LENGTH_SHORT).show();
            }else if(!verify.isChecked())
            {
                Toast.makeText(context,"Please select term and conditions checkbox.",Toast.LENGTH_SHORT).show();
            }else if(latitude==null)
            {
                // No fix has arrived yet from the last location or the updates.
                Toast.makeText(context,"Unable to fetch location, Please try after sometime.",Toast.LENGTH_LONG).show();
            }else{
                double currentLat = Double.parseDouble(latitude);
                double currentLong = Double.parseDouble(longitude);

                // The site coordinates come from the latitude and longitude extras, which must
                // hold numbers: a missing extra makes parseDouble throw.
                double sitelat = Double.parseDouble(getIntent().getStringExtra("latitude"));
                double sitelong = Double.parseDouble(getIntent().getStringExtra("longitude"));

                // Great-circle distance in metres. Example: a site 0.0008 degrees of latitude
                // north of the device is about 89 m away and passes; 0.0009 degrees is about 100.1
                // m and gets the alert.
                double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentLat, currentLong), new LatLng(sitelat, sitelong));
                if (distance <= 100) {
                    // Asks for the camera; the photo's result then sends the approve or reject
                    // request from onActivityResult.
                    uploadDocument();
                } else {
                    DialogUtil.showDialogOK("Alert!", "Kindly submit the review from site location.", context);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing restarts the updates on resume, so they stop only here or at the first fix.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * The adapter's items are ReviewerModel rows; only parent and pos are read. Setting the name
     * replaces whatever text was typed to filter the list.
     */
    private String autoReviewer(AdapterView<?> parent, View arg1, int pos,
                               long id,AutoCompleteTextView autoCompleteTextView){
        ReviewerModel reviewerModel = (ReviewerModel) parent.getItemAtPosition(pos);
        autoCompleteTextView.setText(reviewerModel.getName());
        return reviewerModel.getContactID();

    }


    /**
     * Like openSignatureDialog but keeps the drawn signature at its own size with no photo. OK
     * sends only when action is "assign"; for any other action, once online, it just closes the
     * dialog. Clear reopens a fresh dialog.
     */
    private void openSignatureDialog1() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.signaure_layout);
        dialog.setCancelable(false);
        SignatureView signature = (SignatureView) dialog.findViewById(R.id.sign);
        TextView ok = (TextView) dialog.findViewById(R.id.okbtn);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView clear = (TextView) dialog.findViewById(R.id.clearbtn);
        cancel.setOnClickListener(view -> dialog.dismiss());

        ok.setOnClickListener(view -> {
            signaturebitmap = signature.getImage();
            dialog.dismiss();
            if (CheckInternetUtil.isConnected(context)) {
                if (action.equalsIgnoreCase("assign")) {
                    sendDetail();
                }

            } else {
                DialogUtil.showNoInternetDialog(context);
            }

        });
        clear.setOnClickListener(view -> {
            signaturebitmap = null;
            signature.clearSignature();
            dialog.dismiss();
            openSignatureDialog1();
        });
        dialog.show();
    }


}
