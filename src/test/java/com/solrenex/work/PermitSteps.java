package com.solrenex.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PermitListingActivity;
import com.solrenex.mModels.ReviewerModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Steps of the permit-work tests: a permit's state arranged by plain HTTP calls to the stand-in
 * backend, the permit opened from its list as the user who acts, a position on the phone and a
 * camera that answers.
 */
public abstract class PermitSteps extends AppTest {

    static final String SITE_LAT = "28.6139", SITE_LNG = "77.2090";
    static final String ALL_YES = "1011|1021|1031|1041|1051|1061";
    protected Application app;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        standAt(28.6139, 77.2090);
        // a camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.isDefault = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A call to the stand-in backend (form POST); Data[0], which must report success. */
    protected static JSONObject call(String... kv) {
        JSONObject first = callData(kv).optJSONObject(0);
        assertEquals(first.toString(), "1", first.optString("Status"));
        return first;
    }

    protected static JSONArray callData(String... kv) {
        try {
            StringBuilder body = new StringBuilder("v=test");
            for (int i = 0; i < kv.length; i += 2) {
                body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/mobilelistener.aspx").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("Data");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String at(int hours) {
        return LocalDateTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm"));
    }

    /** requester1's new Hot permit at the Sector 9 site of control room 1: Pending. */
    protected static String pendingPermit(int startHours, int endHours) {
        return call("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", "Hot", "WorkTypeID", "1",
                "ControlRoomID", "1", "Location", "Sector 9 CNG Station", "JobID", "11",
                "JobDescription", "Compressor maintenance", "StartDateTime", at(startHours), "EndDateTime", at(endHours),
                "Lat", SITE_LAT, "Lng", SITE_LNG, "ChecklistID", "101|102|103|104|105|106", "OptionID", ALL_YES)
                .optString("PermitID");
    }

    /** A permit in the status: Pending, Approved, Work in Progress, Awaiting Approval for Completion or Awaiting Extension. */
    protected static String permitIn(String status, int startHours, int endHours) {
        String id = pendingPermit(startHours, endHours);
        if (status.equals("Pending")) return id;
        call("method", "8", "userid", "2", "RoleType", "Issuer", "PermitID", id,
                "ChecklistID", "101|102|103|104|105|106", "OptionID", ALL_YES);
        if (status.equals("Approved")) return id;
        call("method", "14", "userid", "1", "permitid", id, "PermitStatus", "Work in Progress", "Notes", "Permit started");
        if (status.equals("Work in Progress")) return id;
        if (status.equals("Awaiting Extension")) {
            call("method", "17", "userid", "1", "permitid", id, "ExtensionTypeID", "1", "remarks", "More time");
        } else {
            call("method", "14", "userid", "1", "permitid", id, "PermitStatus", "Awaiting Approval for Completion", "Notes", "Done");
        }
        return id;
    }

    protected static String permitIn(String status) {
        return permitIn(status, -2, 6);
    }

    /** The permit in full (method 11). */
    protected static JSONObject permit(String id) {
        return call("method", "11", "userid", "2", "permitid", id, "roleType", "Issuer");
    }

    protected static String statusOf(String id) {
        return permit(id).optString("PermitStatus");
    }

    /** The newest entry of the permit's log. */
    protected static JSONObject lastLog(String id) {
        JSONArray log = permit(id).optJSONArray("PermitLog");
        return log.optJSONObject(log.length() - 1);
    }

    /** Sets the phone's position, from an enabled GPS provider. */
    protected void standAt(double lat, double lng) {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
    }

    /** Logs in as the user in the role, opens the dashboard tile's list and there the permit's details. */
    protected DetailPermitActivity openAs(String user, String role, String tile, String permitId) {
        enterAs(user, role);
        Intent i = new Intent(app, PermitListingActivity.class).putExtra("selected_status", tile);
        PermitListingActivity list = Robolectric.buildActivity(PermitListingActivity.class, i).setup().get();
        RecyclerView rows = list.findViewById(R.id.list_layout);
        View row = waitFor(() -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 1080, 4000);
            for (int c = 0; c < rows.getChildCount(); c++) {
                TextView id = rows.getChildAt(c).findViewById(R.id.permit_id);
                if (id.getText().toString().equals("Permit ID: " + permitId)) return rows.getChildAt(c);
            }
            return null;
        });
        row.performClick();
        DetailPermitActivity details = next(list, DetailPermitActivity.class);
        TextView shown = details.findViewById(R.id.permit_id);
        waitFor(() -> shown.getText().toString().equals(permitId));
        return details;
    }

    /** The activity the given one started, built from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A tap as a user makes it: a moment after the last one (the screens ignore double taps). */
    protected static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        assertEquals("not shown: " + a.getResources().getResourceEntryName(id), View.VISIBLE, v.getVisibility());
        tap(v);
    }

    /** Waits for a showing dialog whose message holds the text. */
    protected static Dialog alertSaying(String text) {
        return waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(android.R.id.message) != null && alertMessage(d).contains(text)) return d;
            }
            return null;
        });
    }

    /** Types into a dropdown field, waits until it offers only names holding the text, picks the first. */
    protected static void pick(AutoCompleteTextView field, String typed) {
        waitFor(() -> field.getAdapter() != null);
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> {
            ListAdapter offered = field.getAdapter();
            for (int i = 0; i < offered.getCount(); i++) {
                if (!((ReviewerModel) offered.getItem(i)).getName().contains(typed)) return false;
            }
            return offered.getCount() > 0;
        });
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(0);
        field.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera the screen started for a result, null if none. */
    protected static Intent cameraStarted(Activity a) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction())) return i.intent;
        }
        return null;
    }

    /** Answers the camera the screen started with a 900 x 1000 photo written where it asked. */
    protected void answerCamera(Activity a) throws Exception {
        Intent camera = cameraStarted(a);
        assertNotNull("no camera started", camera);
        Bitmap photo = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.DKGRAY);
        // The provider's "external_files" path is the app's external files folder.
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        File file = new File(app.getExternalFilesDir(null), uri.getPath().replaceFirst("^/external_files/", ""));
        try (OutputStream o = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
