/*
 * Lets the user ask for an extension of the permit whose id comes in the intent, choosing an
 * extension type fetched from the server and sending it back with remarks and the device
 * coordinates. onCreate reads the permit id and binds the views first. It then takes a location
 * fix, or asks for location permission and lets onRequestPermissionsResult take the fix instead,
 * and starts the type fetch. The spinner listener keeps extension_type and extension_type_id in
 * step with the chosen row. validate gates the submit on those, the comments box and the Yes
 * radio, and both network calls share the pd field.
 */
package com.solrenex.mActivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mModels.Extension;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.GPSTracker;
import com.solrenex.mUtils.PreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeekExtensionActivity extends AppCompatActivity {

    TextView heading;
    ImageView back;
    Spinner spinner_extension_type;
    EditText comments;
    RadioGroup toggle;
    RadioButton yes, no;
    Button done;

    /**
     * Stays empty until the spinner reports a selection, and validate treats empty as no type
     * chosen.
     */
    String extension_type = "";
    String extension_type_id = "";
    /**
     * Set only by the radio listener; validate lets the submit through only when it holds "Yes".
     */
    String selected_toggle = "";
    /**
     * Comes from the "permit_id" intent extra. A missing extra leaves it null, and string
     * concatenation then puts the text "null" into the submit URL.
     */
    String permit_id = "";
    Context context = this;

    GPSTracker tracker;
    private static final int REQUEST_CODE_PERMISSION = 1;
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] and grantResults[1] as
     * the answers for these two entries and needs both granted.
     */
    String mPermission[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    ProgressDialog pd;
    /**
     * Rows are added in the same order as the spinner labels, so one spinner position indexes both
     * this list and the label list.
     */
    ArrayList<Extension> extension_type_list = new ArrayList<>();

    /**
     * Kept as strings because they are concatenated into the submit URL. If no usable fix is taken
     * they go out as "0.0".
     */
    private String lat = "0.0", longi = "0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seek_extension);

        getIntentData();
        // Must run before the click listeners below are attached, because back and done are only
        // assigned here.
        findids();

        // Both location permissions must be held to take a fix now. If either is missing, both are
        // requested and the fix waits for onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            tracker = new GPSTracker(this);
            tracker.startUsingGPS();
            if (tracker.canGetLocation()) {
                if (tracker == null) {
                    tracker = new GPSTracker(context);
                    tracker.startUsingGPS();
                }
                // A reading of exactly 0.0 in either coordinate counts as no fix: the user gets a
                // toast and lat and longi stay "0.0".
                if (tracker != null && tracker.getLatitude() != 0.0 && tracker.getLongitude() != 0.0) {
                    lat = String.valueOf(tracker.getLatitude());
                    longi = String.valueOf(tracker.getLongitude());
                }
                else {
                    Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Runs when the tracker reports that no location can be obtained.
                tracker.showSettingsAlert();
            }
        }
        else {
            ActivityCompat.requestPermissions(this, mPermission, REQUEST_CODE_PERMISSION);
        }

        // The type list is only fetched here, so without a connection the spinner stays empty and
        // validate keeps rejecting the form.
        if (CheckInternetUtil.isConnected(context))
            getExtensionType();
        else
            DialogUtil.showNoInternetDialog(context);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    private void getIntentData() {
        permit_id = getIntent().getStringExtra("permit_id");
    }

    /**
     * Fetches the extension types for the user and the intent's permitType, fills
     * extension_type_list and then builds the spinner. The dialog is dismissed on every path,
     * including a parse failure.
     */
    private void getExtensionType() {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();

        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=16&v=jdoe&" +
                "userid=" + PreferenceUtil.getInstance(context).getUser_id() +
                "&PermitType=" + getIntent().getStringExtra("permitType");

        Log.e("url", url);

        Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                try {
                    String extensionResp = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("extensionResp", extensionResp+" -");

                    JSONObject obj = new JSONObject(extensionResp);
                    JSONArray array = obj.getJSONArray("Data");

                    // Only the first row's Status is checked. When it is "1", every row, including
                    // the first, is read as a type entry, for example Data [{Status:"1",
                    // ExtensionTypeID:"4", ExtensionType:"..."}] gives one spinner item. Otherwise
                    // the first row's Response text is shown.
                    if (array.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        pd.dismiss();

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject dataObj = array.getJSONObject(i);

                            String id = dataObj.getString("ExtensionTypeID");
                            String type = dataObj.getString("ExtensionType");

                            extension_type_list.add(new Extension(id, type));
                        }

                        setSpinnerAdapter();
                    }
                    else {
                        pd.dismiss();
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // An empty Data array or a missing key throws a JSON exception, and the
                    // exception text is shown to the user.
                    e.printStackTrace();
                    pd.dismiss();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("extensionFailure", error.toString()+" -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the chosen type, permit id, coordinates and remarks. The screen closes only after a
     * response that parses.
     */
    private void applyExtension(String remarks) {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();

        // method=17 submits the extension. The remarks are free text and go as a request
        // parameter, which loopj encodes whole. The other values are added as they stand.
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=17&v=jdoe&" +
                "userid=" + PreferenceUtil.getInstance(context).getUser_id() +
                "&permitid=" + permit_id +
                "&ExtensionTypeID=" + extension_type_id +
                "&Lat=" + lat +
                "&lng=" + longi;

        Log.e("url", url);

        Constants.getClient().get(context, url, new RequestParams("remarks", remarks), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Dismissed before parsing, so the dialog closes even when the body is not valid
                // JSON.
                pd.dismiss();
                try {
                    String extensionAppliedResp = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("extensionResp", extensionAppliedResp+" -");

                    JSONObject obj = new JSONObject(extensionAppliedResp);
                    JSONArray array = obj.getJSONArray("Data");

                    // Both outcomes show the server's Response text; the Status value does not
                    // change what the user sees.
                    if (array.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }

                    // Reached for either Status once parsing succeeds. A parse exception skips it,
                    // so the form stays open for another try.
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("extensionFailure", error.toString()+" -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks run in order: type, then comments, then terms. Only the first failing check shows its
     * message. Comments made only of spaces pass, since only the length is tested.
     */
    private void validate() {
        if (extension_type.isEmpty())
            Toast.makeText(context, "Please select one of the extension type.", Toast.LENGTH_LONG).show();
        else if (comments.getText().length() == 0)
            Toast.makeText(context, "Please enter your comments.", Toast.LENGTH_LONG).show();
        else if (!selected_toggle.equals("Yes"))
            Toast.makeText(context, "Please accept the terms and conditions.", Toast.LENGTH_LONG).show();
        else {
            if (CheckInternetUtil.isConnected(context))
                applyExtension(comments.getText().toString());
            else
                DialogUtil.showNoInternetDialog(context);
        }
    }

    private void findids() {
        heading = findViewById(R.id.heading);
        back = findViewById(R.id.back);
        spinner_extension_type = findViewById(R.id.spinner_extension_type);
        comments = findViewById(R.id.comments);
        toggle = findViewById(R.id.toggle);
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        done = findViewById(R.id.done);

        heading.setText(getResources().getString(R.string.seek_extension));

        // Matches on the button's visible text, so the layout labels must read exactly "Yes" and
        // "No". Any other label leaves selected_toggle as it was.
        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = group.findViewById(checkedId);
                if (rb.isChecked())
                {
                    switch (rb.getText().toString())
                    {
                        case "Yes":
                            yes.setTextColor(getResources().getColor(R.color.lightergreen));
                            no.setTextColor(getResources().getColor(R.color.colorPrimary));
                            selected_toggle = "Yes";
                            break;

                        case "No":
                            yes.setTextColor(getResources().getColor(R.color.colorPrimary));
                            no.setTextColor(getResources().getColor(R.color.lightergreen));
                            selected_toggle = "No";
                            break;
                    }
                }
            }
        });
    }

    /**
     * Labels are built in extension_type_list order, so the position in onItemSelected indexes
     * both lists.
     */
    private void setSpinnerAdapter() {
        ArrayList<String> items = new ArrayList<>();
        for (Extension e : extension_type_list) {
            items.add(e.getExtension_type());
        }

        spinner_extension_type.setAdapter(new ArrayAdapter(this, R.layout.spinner_adapter, R.id.spin_txtVw, items));
        spinner_extension_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sets the label and the id together, and the id is what applyExtension sends.
                extension_type = items.get(position);
                extension_type_id = extension_type_list.get(position).getExtension_id();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result array that is empty or shorter than mPermission skips the fix, and lat and
        // longi keep their current values.
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length == mPermission.length) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                tracker = new GPSTracker(this);
                tracker.startUsingGPS();
                if (tracker.canGetLocation()) {
                    if (tracker == null) {
                        tracker = new GPSTracker(context);
                        tracker.startUsingGPS();
                    }
                    // Same 0.0 rule as in onCreate: a zero coordinate leaves the stored values and
                    // shows a toast.
                    if (tracker != null && tracker.getLatitude() != 0.0 && tracker.getLongitude() != 0.0) {
                        lat = String.valueOf(tracker.getLatitude());
                        longi = String.valueOf(tracker.getLongitude());
                    }
                    else {
                        Toast.makeText(context, "Unable to fetch location, Please try after sometime.", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    tracker.showSettingsAlert();
                }
            }
        }
    }
}
