/*
 * Builds the self-registration form: it loads lookup lists from the server, lets the user pick
 * values and attach an STC photo, and posts the finished form. Designations, departments and work
 * types load at start-up. Picking from the work type dropdown loads CNG stations and departments,
 * and choosing Outsourced loads vendors. Each list fills two TreeMaps, one mapping display name to
 * ID and one mapping ID to name, and a dropdown pick copies the matching ID into a selected…ID
 * field. Work type selections in the multi-select spinner reach onClick, which loads control rooms
 * and sets strworktypeid. The login button runs emptyCheck, then submitForm, which reads the IDs,
 * the joined selections and the Base64 photo held in fileTemp.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mModels.ControlRoomModel;
import com.solrenex.mModels.Item;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DateUtils;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.EmailUtils;
import com.solrenex.mUtils.FilePath;
import com.solrenex.mUtils.KeyboardUtil;
import com.solrenex.mUtils.PreferenceUtil;
import com.solrenex.mViews.MultiSelectionSpinner;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the spinner's ItemClickListener so that spinner_worktype can hand its selected work
 * types to onClick, which work_type_List registers once the work types have loaded.
 */
public class NewUserRegistrationActivity extends AppCompatActivity implements MultiSelectionSpinner.ItemClickListener {

    TextInputEditText name, fathername, address, email, mobileno, stc_number;
    AutoCompleteTextView designation, department, blood_group;
    String controlRoomid;
    TextInputEditText username;
    ImageView stc_1_image;
    ProgressBar loadingView;
    TextView forgot_pass_txt;
    Button login_btn;
    Context context;

    /**
     * Holds the four fixed role names that init adds before giving them to roletypespinner; the
     * list is cleared first, so init can run again without duplicating them.
     */
    public ArrayList<Item> roletypesArr = new ArrayList<Item>();
    private static final int REQUEST_CODE_Gallery = 121;
    String[] bloodgroupArr = {"A positive", "A negative", "B positive", "B negative", "AB positive", "AB negative", "O positive", "O negative"};
    MultiSelectionSpinner roletypespinner;
    MultiSelectionSpinner spinner_worktype;
    AutoCompleteTextView vendortype;
    /**
     * Refreshed from roletypespinner by emptyCheck and read by submitForm without a refresh, so
     * submitForm sends whatever the last check captured.
     */
    ArrayList<Item> selectedRoletypeArr = new ArrayList<Item>();
    ArrayList<Item> selectedControlRoomArr = new ArrayList<>();
    /**
     * Empty until an image is picked. In onActivityResult it briefly holds the output file path,
     * then the Base64 JPEG text that submitForm sends as "photo" and that the preview tap decodes.
     */
    String fileTemp = "";
    public ArrayList<Item> controlRoomArr = new ArrayList<Item>();
    ArrayList<Item> workforArr = new ArrayList<Item>();
    /**
     * controlroommap is keyed by control room name and controlroommapEdit by ControlRoomID; both
     * are rebuilt on each control room reply, and submitForm turns the spinner's selected names
     * into IDs through controlroommap.
     */
    TreeMap<String, ControlRoomModel> controlroommap, controlroommapEdit;
    TreeMap<String, String> designationmap, designationEdit;
    public static boolean[] checkSelected;
    /**
     * These IDs are sent as they stand unless a dropdown pick replaces them, so an untouched field
     * submits "0"; the vendor ID starts at "1" and is set back to "1" whenever Employee is chosen.
     */
    String selectedDesignationID = "0";
    String selectedDepartmentID = "0";
    String selectedworktypeID = "0";
    String selectedVendorID = "1";
    String selectedCNGStationID = "0";
    TreeMap<String, String> departmentmap, departmentmapEdit;
    TreeMap<String, String> worktypemap, worktypemapEdit;
    TreeMap<String, String> cngstationmap, cngstationEdit;
    AutoCompleteTextView cngstation;
    TreeMap<String, String> vendormap, vendormapEdit;
    TextInputEditText stc_start_date, stc_end_date;
    AutoCompleteTextView work_type;
    AutoCompleteTextView employeetype;
    MultiSelectionSpinner control_roomspinner;
    /**
     * Set in dispatchTakePictureIntent just before the camera starts and read in onActivityResult,
     * so it always names the file handed to the most recent camera launch.
     */
    File mPhotoFile;
    ImageView upload_img;
    String camera_image_value = "";
    private static final int REQUEST_CODE_Camera = 2223;
    /**
     * Only CAMERA is listed, so uploadDocument checks and requests the camera permission alone.
     */
    String[] mPermission = {Manifest.permission.CAMERA};
    private static final int Permission_CODE = 3;
    /**
     * Pipe-joined work type IDs built by control_room_List. It stays empty until the spinner
     * reports a selection, and emptyCheck treats an empty value as "no work type chosen".
     */
    String strworktypeid = "";
    String[] employeeTypeArr = {"Outsourced", "Employee"};

    /**
     * Returns the power-of-two sampling factor that BitmapFactory uses while decoding. The factor
     * keeps doubling only while both halved dimensions, divided by it, still reach the requested
     * size, so the decoded image is never smaller than requested. Example: 3264 tall by 2448 wide,
     * with 816 by 612 requested, has halves 1632 and 1224. Factor 1 passes (1632≥816, 1224≥612),
     * factor 2 passes (816≥816, 612≥612) and factor 4 fails, so the result is 4 and the decode is
     * 816 by 612.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size in both directions skips the loop and keeps
        // factor 1, so it is decoded at full size.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before init, because init looks up every view by ID and
        // attaches listeners to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_registration);
        // Stored before init because init's listeners, dialogs and network requests all read this
        // field.
        context = NewUserRegistrationActivity.this;
        init();
        KeyboardUtil.hideSoftKeyboard(NewUserRegistrationActivity.this);
    }

    /**
     * Wires up the whole form: it finds the views, attaches click, touch and text listeners, and
     * starts the first three lookups. The dropdowns for designation, department, work type, CNG
     * station and vendor only get adapters and item listeners when their server replies arrive, so
     * until then those fields are plain text boxes.
     */
    public void init() {

        roletypesArr.clear();
        roletypesArr.add(new Item("Requester", false));
        roletypesArr.add(new Item("Issuer", false));
        roletypesArr.add(new Item("Reviewer", false));
        roletypesArr.add(new Item("Officer", false));

        selectedControlRoomArr.clear();
        selectedRoletypeArr.clear();

        vendormap = new TreeMap<String, String>();
        vendormapEdit = new TreeMap<String, String>();

        spinner_worktype = (MultiSelectionSpinner) findViewById(R.id.spinner_worktype);
        vendortype = (AutoCompleteTextView) findViewById(R.id.vendortype);
        roletypespinner = (MultiSelectionSpinner) findViewById(R.id.roletypespinner);
        employeetype = (AutoCompleteTextView) findViewById(R.id.employeetype);
        // Role types are fixed, so this spinner gets its items at once, while the work type
        // spinner waits for the server.
        roletypespinner.setItems(roletypesArr, false);
        blood_group = (AutoCompleteTextView) findViewById(R.id.blood_group);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        name = (TextInputEditText) findViewById(R.id.name);
        fathername = (TextInputEditText) findViewById(R.id.fathername);
        address = (TextInputEditText) findViewById(R.id.address);
        username = (TextInputEditText) findViewById(R.id.username);
        email = (TextInputEditText) findViewById(R.id.email);
        mobileno = (TextInputEditText) findViewById(R.id.mobileno);
        designation = (AutoCompleteTextView) findViewById(R.id.designation);
        work_type = (AutoCompleteTextView) findViewById(R.id.work_type);

        control_roomspinner = (MultiSelectionSpinner) findViewById(R.id.control_room);
        // controlRoomArr is still empty here; control room entries arrive only after a work type
        // selection triggers control_room_List.
        control_roomspinner.setItems(controlRoomArr, false);
        department = (AutoCompleteTextView) findViewById(R.id.department);
        cngstation = findViewById(R.id.cngstation);
        stc_number = (TextInputEditText) findViewById(R.id.stc_number);
        upload_img = (ImageView) findViewById(R.id.upload_img);
        stc_1_image = (ImageView) findViewById(R.id.stc_1_image);
        login_btn = findViewById(R.id.login_btn);
        forgot_pass_txt = findViewById(R.id.forgot_pass_txt);
        stc_start_date = findViewById(R.id.stc_start_date);
        stc_end_date = findViewById(R.id.stc_end_date);

        stc_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getSTCStartDateWidget();
            }
        });
        stc_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getSTCEndDateWidget();
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emptyCheck has to run first because it refreshes selectedRoletypeArr, which
                // submitForm reads as it is; a failed check stops here after marking the field.
                if (emptyCheck()) {
                    if (CheckInternetUtil.isConnected(context)) {
                        submitForm();
                    } else {
                        DialogUtil.showNoInternetDialog(context);
                    }
                }
            }
        });
        forgot_pass_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context, ForgotPwdActivity.class);
                startActivity(i);
            }
        });

        // The three lookups run in parallel, and each one shows the shared loadingView and hides
        // it again when its own reply arrives. With no connection a dialog is shown and none of
        // these lists is loaded.
        if (CheckInternetUtil.isConnected(context)) {

            designation_List();
            department_List();
            work_type_List();
        } else
            DialogUtil.showNoInternetDialog(context);

        ArrayAdapter<String> blood_adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, bloodgroupArr);
        // Threshold 0 together with a touch listener that opens the dropdown makes the field work
        // like a picker. The listener returns false so the normal touch handling, such as focus,
        // still follows.
        blood_group.setThreshold(0);
        blood_group.setAdapter(blood_adapter);
        blood_group.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                blood_group.showDropDown();
                return false;
            }
        });
        blood_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                blood_group.clearFocus();
                // Clears any error that emptyCheck left on this field once a valid choice is made.
                blood_group.setError(null);
            }
        });

        ArrayAdapter<String> employeeTypeadapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, employeeTypeArr);
        employeetype.setThreshold(0);
        employeetype.setAdapter(employeeTypeadapter);
        employeetype.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                employeetype.showDropDown();
                return false;
            }
        });
        employeetype.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                employeetype.clearFocus();
                employeetype.setError(null);

                // Switching type clears email, STC number and username, because the username is
                // copied from email for Employee and from the STC number for Outsourced; stale
                // values would otherwise carry over.
                email.setText("");
                stc_number.setText("");
                username.setText("");

                // Outsourced shows the vendor field and reloads vendors on every choice. Any other
                // choice hides it and puts the vendor ID back to "1", the value submitForm then
                // sends as ParentID.
                if (employeetype.getText().toString().equalsIgnoreCase("Outsourced")) {
                    findViewById(R.id.vendortypetext).setVisibility(View.VISIBLE);
                    vendor_List();
                } else {
                    selectedVendorID = "1";
                    findViewById(R.id.vendortypetext).setVisibility(View.GONE);
                }
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // For Employee every edit overwrites the whole username with the email text; for
                // any other type the username is left alone.
                if (employeetype.getText().toString().equalsIgnoreCase("Employee")) {
                    username.setText(email.getText().toString());
                }
            }
        });

        stc_number.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // For Outsourced the username follows the STC number on every edit; with no type
                // chosen, neither watcher touches the username.
                if (employeetype.getText().toString().equalsIgnoreCase("Outsourced")) {
                    username.setText(stc_number.getText().toString());
                }
            }
        });

        upload_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(context);
            }
        });

        // Both the upload icon and this view open the same chooser, and either path ends in
        // onActivityResult, which fills fileTemp and the stc_1_image preview.
        findViewById(R.id.stc_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(context);
            }
        });

        stc_1_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileTemp != null) {
                    // Decodes the current fileTemp as Base64 and shows the resulting bitmap in a
                    // dialog.
                    DialogUtil.showImage(((Activity) context), null, getBitmapFromBase64(fileTemp));
                }
            }
        });
    }

    /**
     * Loads designations with a GET to mobilelistener.aspx, using the method code and API key as
     * query parameters. The reply is parsed as an object whose "Data" array's first element
     * carries Status and Response, and every element, the first included, is read as a row. The
     * maps are replaced before the request is sent, and any JSON or key error is only logged,
     * which leaves the dropdown as it was.
     */
    private void designation_List() {

        designationEdit = new TreeMap<>();
        designationmap = new TreeMap<>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "27");
        requestParams.put("v", AppApiKey.getAPIKey());
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // Only Status "1" fills the maps; any other status shows that element's
                    // Response text in a dialog.
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);
                            // Name maps to ID for turning picks into IDs, and ID maps to name for
                            // the reverse. If two rows share a name, the later row's ID replaces
                            // the earlier one in the first map.
                            designationmap.put(jsonObject1.getString("Designation"), jsonObject1.getString("DesignationID"));
                            designationEdit.put(jsonObject1.getString("DesignationID"), jsonObject1.getString("Designation"));
                        }

                        // TreeMap keys come out in ascending string order, so the dropdown lists
                        // designations alphabetically rather than in server order.
                        List<String> keysList = new ArrayList<String>(designationmap.keySet());
                        String[] arrayList = keysList.toArray(new String[keysList.size()]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arrayList);
                        designation.setThreshold(0);
                        designation.setAdapter(adapter);
                        designation.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                designation.showDropDown();
                                return false;
                            }
                        });
                        designation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                designation.clearFocus();
                                designation.setError(null);
                                // The ID changes only when the field text exactly matches a loaded
                                // name; otherwise selectedDesignationID keeps its previous value,
                                // which is "0" at first.
                                if (designationmap != null)
                                    if (designationmap.containsKey(designation.getText().toString())) {
                                        selectedDesignationID = designationmap.get(designation.getText().toString());
                                    }
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.setVisibility(View.GONE);
                // A failed request only shows a toast, and the dropdown stays without an adapter.
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Loads CNG stations the same way as designations, with its own method code. It runs on every
     * pick from the work type dropdown, and the maps are replaced at the start of each call.
     */
    private void cng_List() {

        cngstationEdit = new TreeMap<String, String>();
        cngstationmap = new TreeMap<String, String>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "28");
        requestParams.put("v", AppApiKey.getAPIKey());
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                loadingView.setVisibility(View.GONE);

                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);

                            cngstationmap.put(jsonObject1.getString("CngStation"), jsonObject1.getString("CngStationID"));
                            cngstationEdit.put(jsonObject1.getString("CngStationID"), jsonObject1.getString("CngStation"));
                        }
                        List<String> keylist = new ArrayList<String>(cngstationmap.keySet());
                        String[] arraylist = keylist.toArray(new String[keylist.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                                (NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arraylist);
                        cngstation.setThreshold(0);
                        cngstation.setAdapter(adapter);
                        cngstation.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                cngstation.showDropDown();
                                return false;
                            }
                        });
                        cngstation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                cngstation.clearFocus();
                                cngstation.setError(null);
                                // Only an exact name match updates selectedCNGStationID; clearing
                                // the text on a new work type pick does not reset the ID, and
                                // emptyCheck checks the text alone.
                                if (cngstationmap != null)
                                    if (cngstationmap.containsKey(cngstation.getText().toString())) {
                                        selectedCNGStationID = cngstationmap.get(cngstation.getText().toString());
                                    }
                            }
                        });

                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Loads work types with userid 0 and fills two controls from the same sorted names: the
     * single-choice work_type dropdown and the multi-select spinner_worktype. Only the spinner
     * leads to control rooms and to strworktypeid, which is what submitForm sends.
     */
    private void work_type_List() {

        worktypemapEdit = new TreeMap<String, String>();
        worktypemap = new TreeMap<String, String>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "1");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("userid", 0);
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);

                            worktypemap.put(jsonObject1.getString("WorkType"), jsonObject1.getString("WorkTypeID"));
                            worktypemapEdit.put(jsonObject1.getString("WorkTypeID"), jsonObject1.getString("WorkType"));
                        }

                        List<String> keylist = new ArrayList<String>(worktypemap.keySet());
                        String[] arraylist = keylist.toArray(new String[keylist.size()]);
                        // The spinner's list is rebuilt from the sorted keys with nothing
                        // selected, so a later reload drops earlier selections.
                        workforArr.clear();
                        for (int index = 0; index < keylist.size(); index++) {
                            workforArr.add(new Item(keylist.get(index), false));
                        }
                        spinner_worktype.setItems(workforArr, false);
                        // Registers this activity so that spinner selections call onClick, which
                        // calls control_room_List.
                        spinner_worktype.setItemSelectListener(NewUserRegistrationActivity.this);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arraylist);
                        work_type.setThreshold(0);
                        work_type.setAdapter(adapter);
                        work_type.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                work_type.showDropDown();
                                return false;
                            }
                        });

                        work_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                work_type.clearFocus();
                                work_type.setError(null);

                                // A new work type pick empties the control room spinner and clears
                                // the department and CNG station fields and adapters, so no value
                                // picked for the previous work type stays on screen.
                                control_roomspinner.setItems(new ArrayList<>(), false);

                                department.clearListSelection();
                                department.setAdapter(null);
                                department.setText("");

                                cngstation.clearListSelection();
                                cngstation.setAdapter(null);
                                cngstation.setText("");


                                // CNG stations are reloaded on every pick, while departments are
                                // reloaded only when the picked name maps to an all-digit ID.
                                cng_List();
                                if (worktypemap != null)
                                    if (worktypemap.containsKey(work_type.getText().toString())) {
                                        selectedworktypeID = (worktypemap.get(work_type.getText().toString()));
                                        if (TextUtils.isDigitsOnly(worktypemap.get(work_type.getText().toString()))) {
                                            department_List();
                                        }
                                    }
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Builds strworktypeid from the selected names, putting a pipe after each ID, so IDs 3 and 7
     * give "3|7|" with the trailing pipe kept. An empty selection gives "", which then fails the
     * work type check in emptyCheck. The request sends this string as "worktype" and rebuilds the
     * control room maps and list from the reply.
     */
    private void control_room_List(ArrayList<Item> worktype) {

        strworktypeid = "";
        for (int index = 0; index < worktype.size(); index++) {
            strworktypeid += worktypemap.get(worktype.get(index).getName()) + "|";
        }

        // Both lists are cleared before the request, so earlier control room selections are gone
        // even if the request later fails.
        controlRoomArr.clear();
        selectedControlRoomArr.clear();

        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "2");
        requestParams.put("worktype", strworktypeid);
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("userid", "0");
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                loadingView.setVisibility(View.GONE);
                try {

                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {

                        // Each answer replaces the rooms and the map of an earlier one, so the
                        // spinner offers only rooms that the map holds.
                        controlroommap = new TreeMap<>();
                        controlroommapEdit = new TreeMap<>();
                        controlRoomArr.clear();
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);
                            ControlRoomModel model = new ControlRoomModel();
                            model.setControlRoomID(jsonObject1.getString("ControlRoomID"));
                            model.setControlRoom(jsonObject1.getString("ControlRoom"));
                            model.setAddress(jsonObject1.getString("Address"));
                            model.setEccMobileNo(jsonObject1.getString("EccMobileNo"));
                            model.setNearestCngPngStation(jsonObject1.getString("NearestCngPngStation"));

                            controlroommap.put(jsonObject1.getString("ControlRoom"), model);
                            controlroommapEdit.put(jsonObject1.getString("ControlRoomID"), model);
                            controlRoomArr.add(new Item(jsonObject1.getString("ControlRoom"), false));
                        }

                        if (controlRoomArr.size() > 0) {
                            control_roomspinner.setItems(controlRoomArr, false);
                        }

                        List<String> keylist = new ArrayList<String>(controlroommap.keySet());
                        String[] arraylist = keylist.toArray(new String[keylist.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arraylist);
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Loads vendors for Outsourced users. Unlike the other lookups, Status and ParentID are read
     * as JSON integers, and ParentID is turned into a string with + "" so that it fits the String
     * maps and selectedVendorID.
     */
    private void vendor_List() {

        vendormap = new TreeMap<String, String>();
        vendormapEdit = new TreeMap<String, String>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "29");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("userid", "0");
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                try {

                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getInt("Status") == 1) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);

                            vendormap.put(jsonObject1.getString("Parent"), jsonObject1.getInt("ParentID") + "");
                            vendormapEdit.put(jsonObject1.getInt("ParentID") + "", jsonObject1.getString("Parent"));
                        }

                        List<String> keylist = new ArrayList<String>(vendormap.keySet());
                        String[] arraylist = keylist.toArray(new String[keylist.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arraylist);
                        vendortype.setThreshold(0);
                        vendortype.setAdapter(adapter);
                        vendortype.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                vendortype.showDropDown();
                                return false;
                            }
                        });
                        vendortype.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                vendortype.clearFocus();
                                vendortype.setError(null);
                                // The ID is taken from the name map only when it is all digits.
                                // The field text is then rewritten from the ID map, so a typed
                                // name that matches a loaded name is replaced by the stored name
                                // for that ID.
                                if (TextUtils.isDigitsOnly(vendormap.get(vendortype.getText().toString()))) {
                                    selectedVendorID = vendormap.get(vendortype.getText().toString());
                                    vendortype.setText(vendormapEdit.get(selectedVendorID) + "");
                                }
                            }
                        });
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    String departmentid;

    /**
     * Loads departments with userid "0". It runs at start-up and again when a work type pick maps
     * to an all-digit ID, and each run replaces both maps.
     */
    private void department_List() {

        departmentmap = new TreeMap<String, String>();
        departmentmapEdit = new TreeMap<String, String>();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", "5");
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("userid", "0");
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                try {

                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {

                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(index);

                            // Names are cleaned the same way in both maps, turning "&amp;" into
                            // "&" and removing tabs, so "R&amp;D\t" is stored and shown as "R&D"
                            // and a pick from the dropdown finds its key.
                            departmentmap.put(jsonObject1.getString("DepartmentName").replaceAll("&amp;", "&").replaceAll("\t", ""), jsonObject1.getString("DepartmentID"));
                            departmentmapEdit.put(jsonObject1.getString("DepartmentID"), jsonObject1.getString("DepartmentName").replaceAll("&amp;", "&").replaceAll("\t", ""));
                        }

                        List<String> keylist = new ArrayList<String>(departmentmap.keySet());
                        String[] arraylist = keylist.toArray(new String[keylist.size()]);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewUserRegistrationActivity.this, android.R.layout.simple_list_item_1, arraylist);
                        department.setThreshold(0);
                        department.setAdapter(adapter);
                        department.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                department.showDropDown();
                                return false;
                            }
                        });
                        department.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                department.clearFocus();
                                department.setError(null);
                                // The text comes from the adapter, so it matches a cleaned key and
                                // the lookup returns that department's ID.
                                if (TextUtils.isDigitsOnly(departmentmap.get(department.getText().toString()))) {
                                    selectedDepartmentID = departmentmap.get(department.getText().toString());
                                }

                            }
                        });

                        if (departmentmapEdit != null) {
                            department.setText(departmentmapEdit.get(departmentid) + "");
                        }
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Checks fields from top to bottom and stops at the first missing one, marking it and
     * returning false. It also refreshes selectedRoletypeArr and selectedControlRoomArr from the
     * spinners. submitForm reads selectedRoletypeArr without refreshing it, so this check must run
     * first.
     */
    public boolean emptyCheck() {

        selectedRoletypeArr = roletypespinner.getSelectedItems();
        selectedControlRoomArr = control_roomspinner.getSelectedItems();

        if (TextUtils.isEmpty(name.getText().toString())) {
            name.setError("Name is mandatory, please enter Name and retry");
            name.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(fathername.getText().toString())) {
            fathername.setError("Father's Name is mandatory, please enter Father's Name and retry");
            fathername.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(address.getText().toString())) {
            address.setError("Address is mandatory, please enter Address and retry");
            address.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(employeetype.getText().toString())) {
            employeetype.setError("Employee Type is mandatory, please enter Employee Type and retry");
            employeetype.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(vendortype.getText().toString()) && employeetype.getText().toString().equalsIgnoreCase("Outsourced")) {
            vendortype.setError("Vendor Type is mandatory, please enter Vendor Type and retry");
            vendortype.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(designation.getText().toString())) {
            designation.setError("Designation is mandatory, please enter Designation and retry");
            DialogUtil.showDialogOK(null, "Designation is mandatory, please enter Designation and retry", context);

            designation.requestFocus();
            return false;
        } else if (strworktypeid.isEmpty()) {
            DialogUtil.showDialogOK(null, "Work Type is mandatory, please enter Work Type and retry", context);
            return false;
        } else if (selectedControlRoomArr.size() == 0) {
            DialogUtil.showDialogOK(null, "Control Room is mandatory, please enter Control Room and retry", context);
            control_roomspinner.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(department.getText().toString())) {
            DialogUtil.showDialogOK(null, "Department is mandatory, please enter Department and retry", context);
            department.setError("Department is mandatory, please enter Department and retry");
            department.requestFocus();
            return false;
        } else if (selectedRoletypeArr.size() == 0) {
            DialogUtil.showDialogOK(null, "Role Type is mandatory, please enter Role Type and retry", context);
            roletypespinner.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(email.getText().toString())) {
            email.setError("Email is mandatory, please enter Email and retry");
            email.requestFocus();
            return false;
        } else if (EmailUtils.isEmailInvalid(email.getText().toString())) {
            email.setError("Email is mandatory, please enter valid Email and retry");
            email.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(mobileno.getText().toString())) {
            mobileno.setError("Mobile No. is mandatory, please enter Mobile No. and retry");
            mobileno.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(stc_number.getText().toString()) && !employeetype.getText().toString().equalsIgnoreCase("Employee")) {
            stc_number.setError("STC Number is mandatory, please enter STC Number and retry");
            stc_number.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(fileTemp) && !employeetype.getText().toString().equalsIgnoreCase("Employee")) {
            stc_number.setError("STC Image is mandatory, please enter STC Image and retry");
            stc_number.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(stc_start_date.getText().toString()) && !employeetype.getText().toString().equalsIgnoreCase("Employee")) {
            stc_start_date.setError("STC Start Date is mandatory, please enter STC Start Date and retry");
            DialogUtil.showDialogOK(null, "STC Start Date is mandatory, please enter STC Start Date and retry", context);
            stc_start_date.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(stc_end_date.getText().toString()) && !employeetype.getText().toString().equalsIgnoreCase("Employee")) {
            stc_end_date.setError("STC End Date is mandatory, please enter STC End Date and retry");
            DialogUtil.showDialogOK(null, "STC End Date is mandatory, please enter STC End Date and retry", context);
            stc_end_date.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(blood_group.getText().toString())) {
            DialogUtil.showDialogOK(null, "Blood Group is mandatory, please enter Blood Group and retry", context);
            blood_group.setError("Blood Group is mandatory, please enter Blood Group and retry");
            blood_group.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(username.getText().toString())) {
            username.setError("Username is mandatory, please enter Username and retry");
            username.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(cngstation.getText().toString())) {
            DialogUtil.showDialogOK(null, "CNG Station is mandatory, please enter CNG Station and retry", context);
            cngstation.setError("CNG Station is mandatory, please enter CNG Station and retry");
            cngstation.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Posts the form to mobilelistener.aspx. Before posting it joins the role names and the
     * control room IDs with pipes and strips the last pipe: roles Requester and Officer become
     * "Requester|Officer". Control room names become IDs through controlroommap, while
     * strworktypeid is sent with its trailing pipe. A modal ProgressDialog stays up until the
     * reply or the failure arrives.
     */
    private void submitForm() {
        // Control rooms are read again from the spinner here, while the roles rely on the copy
        // emptyCheck made just before.
        selectedControlRoomArr = control_roomspinner.getSelectedItems();
        String roletype = "";
        String controlroom = "";
        for (Item pojo : selectedRoletypeArr) {
            roletype += pojo.getName() + "|";
        }
        // Cutting at the last pipe removes only the trailing one; the check avoids calling
        // substring with -1 when nothing was selected.
        if (roletype.length() > 0) {
            roletype = roletype.substring(0, roletype.lastIndexOf("|"));
        }
        for (Item pojo : selectedControlRoomArr) {
            controlroom += controlroommap.get(pojo.getName()).getControlRoomID() + "|";
        }
        if (controlroom.length() > 0) {
            controlroom = controlroom.substring(0, controlroom.lastIndexOf("|"));
        }

        final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setMessage("Please wait");
        progressBar.onStart();
        progressBar.show();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx";
        RequestParams requestParams = new RequestParams();
        requestParams.put("method", 26);
        requestParams.put("EmployeeType", employeetype.getText().toString());
        requestParams.put("v", AppApiKey.getAPIKey());
        requestParams.put("Name", name.getText().toString());
        requestParams.put("FatherName", fathername.getText().toString());
        requestParams.put("Address", address.getText().toString().trim());
        // The dates go in as shown in their fields, that is, as formatted by DateUtils, and photo
        // carries the Base64 text from fileTemp.
        requestParams.put("ParentID", selectedVendorID);
        requestParams.put("DesignationID", selectedDesignationID);
        requestParams.put("DepartmentID", selectedDepartmentID);
        requestParams.put("ControlRoomID", controlroom);
        requestParams.put("WorkTypeID", strworktypeid);
        requestParams.put("RoleType", roletype);
        requestParams.put("EmailID", email.getText().toString().trim());
        requestParams.put("MobileNo", mobileno.getText().toString().trim());
        requestParams.put("StcNo", stc_number.getText().toString().trim());
        requestParams.put("StartDate", stc_start_date.getText().toString().trim());
        requestParams.put("EndDate", stc_end_date.getText().toString().trim());
        requestParams.put("BloodGroup", blood_group.getText().toString());
        requestParams.put("UserName", username.getText().toString());
        requestParams.put("CngStation", selectedCNGStationID);
        requestParams.put("photo", fileTemp);

        Constants.getClient().post(context, url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.dismiss();
                try {
                    String response = new String(responseBody, StandardCharsets.UTF_8);
                    JSONObject jsonObject_ = new JSONObject(response);
                    JSONArray jsonArray = jsonObject_.getJSONArray("Data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    // Status "1" shows the server's Response through showDialogEvents with this
                    // activity; any other status shows it in a plain OK dialog and the form stays
                    // open for changes.
                    if (jsonObject.getString("Status").equalsIgnoreCase("1")) {
                        DialogUtil.showDialogEvents(jsonArray.getJSONObject(0).getString("Response"), NewUserRegistrationActivity.this);
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                progressBar.dismiss();
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Opens a date picker that starts at today and has no lower limit. The chosen date is built as
     * year, zero-padded month and unpadded day, so month index 2 and day 5 give "<year>-03-5", and
     * that string is passed to DateUtils.getchangeDateFormat1 for display.
     */
    public void getSTCStartDateWidget() {

        final Calendar myCalendar = Calendar.getInstance();
        final DecimalFormat mDecimalFormat = new DecimalFormat("00");
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Calendar months start at 0, so one is added before padding; the day is not
                // padded.
                String myFormat = myCalendar.get(Calendar.YEAR) + "-" + mDecimalFormat.format(myCalendar.get(Calendar.MONTH) + 1) + "-" + myCalendar.get(Calendar.DAY_OF_MONTH);
                stc_start_date.setText(DateUtils.getchangeDateFormat1(myFormat));
            }
        };
        new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Same as the start date picker, except that the earliest date allowed is today.
     */
    public void getSTCEndDateWidget() {

        final Calendar myCalendar = Calendar.getInstance();
        final DecimalFormat mDecimalFormat = new DecimalFormat("00");
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = myCalendar.get(Calendar.YEAR) + "-" + mDecimalFormat.format(myCalendar.get(Calendar.MONTH) + 1) + "-" + myCalendar.get(Calendar.DAY_OF_MONTH);
                stc_end_date.setText(DateUtils.getchangeDateFormat1(myFormat));
            }
        };

        DatePickerDialog dateDialog = new DatePickerDialog(context, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        // myCalendar still holds the current time when this runs, so the limit is today rather
        // than the chosen start date, and an end date before the start date is not blocked here.
        dateDialog.getDatePicker().setMinDate(myCalendar.getTimeInMillis());

        dateDialog.show();
    }

    private void showImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Image"), REQUEST_CODE_Gallery);
    }

    /**
     * Handles only the camera permission request. If any result is a denial and the system would
     * still show a rationale, the camera permission is requested again at once. If there is no
     * rationale to show, the denial just ends the flow. When every result is a grant and there is
     * at least one, the camera opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permission_CODE) {
            boolean denied = false;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                }
            }
            if (denied) {
                boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                boolean showRationale2 = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (showRationale) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            Permission_CODE
                    );
                } else if (showRationale2) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            Permission_CODE
                    );
                }
            } else if (grantResults.length > 0) {
                dispatchTakePictureIntent();
            }
        }
    }

    /**
     * Both branches run the image through compressImage, write it as a JPEG file from getFilename,
     * show it in stc_1_image and leave its Base64 text in fileTemp. Cancelled results and other
     * request codes leave fileTemp as it was, and exceptions are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_Camera && resultCode == RESULT_OK) {
            try {
                // mPhotoFile was set when the camera started, and the camera wrote its picture to
                // the Uri built from it.
                String mCurrentPhotoPath = mPhotoFile.getPath();
                FileInputStream in = null;
                try {
                    in = new FileInputStream(mCurrentPhotoPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (in != null) in.close();

                Bitmap bitmap = compressImage(mPhotoFile.getPath());
                fileTemp = getFilename();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                stc_1_image.setImageBitmap(bitmap);
                FileOutputStream fos = new FileOutputStream(fileTemp);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();

                // fileTemp held the output path only for the file write; from here on it holds the
                // Base64 text that validation and submission read.
                fileTemp = getEncodedString(bitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_CODE_Gallery && resultCode == RESULT_OK) {
            // Gallery answers can come without an Intent, and the method returns early so
            // data.getData is never called on null.
            if (null == data) {
                return;
            }
            Uri selectedImage = data.getData();
            // The content Uri is turned into a file path because compressImage and ExifInterface
            // both read from a path.
            String filePath = FilePath.getPath(context, selectedImage);
            try {
                FileInputStream in = new FileInputStream(filePath);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();

                bitmap = compressImage(filePath);
                fileTemp = getFilename();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(fileTemp);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
                fileTemp = getEncodedString(bitmap);

                stc_1_image.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Offers camera, gallery or cancel. The pick is matched by its label text, so changing a label
     * also requires changing the matching comparison.
     */
    private void selectImage(Context context) {
        final CharSequence[] options = {"Click From Camera", "Choose From Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Upload");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Click From Camera")) {
                    uploadDocument();
                } else if (options[item].equals("Choose From Gallery")) {
                    showImageChooser();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Checks only the camera permission. If it is missing, the request's answer arrives in
     * onRequestPermissionsResult, which opens the camera once it is granted.
     */
    public void uploadDocument() {
        if (ActivityCompat.checkSelfPermission(NewUserRegistrationActivity.this,
                mPermission[0]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NewUserRegistrationActivity.this,
                    mPermission,
                    Permission_CODE);
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Starts the camera only if an app can handle the capture intent and the output file could be
     * created; otherwise nothing happens and no error is shown.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }

            if (photoFile != null) {

                // FileProvider hands the camera a content Uri instead of a file path. The
                // authority must match the provider declared in the manifest, here the package
                // name plus ".provider".
                Uri imageUri = FileProvider.getUriForFile(this, NewUserRegistrationActivity.this.getPackageName() + ".provider", photoFile);
                mPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_Camera);
            }
        }

    }

    /**
     * Creates an empty .jpg in the app's external files directory, named "JPEG_" plus a
     * yyyyMMddHHmmss timestamp; createTempFile adds a unique part, so two shots in the same second
     * get different files.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File imageFile = null;
        File storageDir;
        storageDir = getExternalFilesDir("/");
        imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        return imageFile;
    }

    /**
     * Scales the image to fit within 612 wide by 816 tall, keeping its aspect ratio, and then
     * applies EXIF rotation. Example: 3000 wide by 2000 tall has a ratio of 1.5, which is over
     * 0.75, so the width becomes 612 and the height 0.204×2000 = 408. The sample factor for
     * 612×408 is 4, which decodes to 750×500. Both scale factors are then 0.816, so drawing the
     * decoded image centred fills the 612×408 bitmap exactly.
     */
    public Bitmap compressImage(String filePath) {

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded, so bmp is null after this call.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float imgRatio = (float) actualWidth / actualHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // 0.75 is 612/816, the shape of the target box. A taller image is fitted to the 816
            // height, a wider one to the 612 width, and an exact match takes both limits. Images
            // already inside the box keep their size.
            if (imgRatio < 0.75f) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 0.75f) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // The sample factor lets the decoder skip pixels, so a large photo never has to be held in
        // memory at full resolution before scaling.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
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

        // After the real decode, outWidth and outHeight give the sampled size, so these ratios
        // take the decoded bitmap down to the exact target size.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is drawn centred on the target's middle and scaled about that same point, so
        // it covers the target exactly: for a 750×500 decode into 612×408 it is drawn at (-69,
        // -46) and shrunk by 0.816.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // Only the 90, 180 and 270 degree tags rotate; a missing tag (default 0) or any other
            // value leaves the identity matrix, and the copy below then keeps the pixels as they
            // are.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // With a 90 or 270 degree rotation, width and height swap in the returned bitmap, for
            // example 612×816 becomes 816×612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;

    }

    /**
     * Names the output file after the current time in milliseconds, inside the app's external
     * files directory, and creates that directory first if it does not exist yet.
     */
    public String getFilename() {
        File file = null;
        file = getExternalFilesDir("/");

        if (!file.exists()) {
            file.mkdirs();
        }

        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Compresses the bitmap again as a JPEG at quality 100 and Base64-encodes the bytes. DEFAULT
     * flags insert line breaks into the text, and the same flags are used when decoding it in
     * getBitmapFromBase64.
     */
    private String getEncodedString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Reverses getEncodedString; BitmapFactory returns null when the decoded bytes are not an
     * image it can read.
     */
    public Bitmap getBitmapFromBase64(String encodedString) {
        byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    @Override
    public void onClick(ArrayList<Item> selected) {
        control_room_List(selected);
    }
}
