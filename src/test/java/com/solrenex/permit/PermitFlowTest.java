package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PermitListingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/** Shared steps of the permit tests: a device with a camera app, backend calls, screens' controls. */
public abstract class PermitFlowTest extends AppTest {

    @Before
    public void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, capture);
    }

    /** POSTs a call to the stand-in backend ("name", value, ...) and returns Data[0]. */
    protected static JSONObject call(String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/mobilelistener.aspx").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Data").getJSONObject(0);
        }
    }

    protected static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    protected static String status(int permitId, String userId, String role) throws Exception {
        return call("method", "11", "userid", userId, "permitid", "" + permitId, "roleType", role).getString("PermitStatus");
    }

    protected static String jpegBase64() {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    protected static String inHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return new SimpleDateFormat("MM/dd/yyyy HH:mm").format(c.getTime());
    }

    /** requester1's Hot request (work type 2, North Control Room) with every answer Yes; returns its ID. */
    protected static int requestHotPermit() throws Exception {
        String photo = jpegBase64();
        return call("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", "Hot", "WorkTypeID", "2",
                "ControlRoomID", "1", "DepartmentID", "1", "Location", "Lane 9, Green Park", "ExpireIn", "08 hours",
                "JobDescription", "Pipe welding", "StartDateTime", inHours(1), "EndDateTime", inHours(9), "StcNo", "STC1011",
                "ChecklistID", "101|102|103|104|105|106", "OptionID", "1011|1021|1031|1041|1051|1061",
                "Photos", photo + "||||" + photo + "|", "Comments", "Welding of the new joint").getInt("PermitID");
    }

    /** An issuer's decision on a Hot permit: every answer Yes, or the first one No. */
    protected static String issuerDecides(int permitId, boolean reject) throws Exception {
        return call("method", "8", "userid", "2", "RoleType", "Issuer", "PermitID", "" + permitId,
                "ChecklistID", "101|102|103|104|105", "OptionID", (reject ? "1012" : "1011") + "|1021|1031|1041|1051",
                "Comments", "Checked").getString("PermitStatus");
    }

    /** The view of the given type (first in depth order) under root, matching the test. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Lays out a RecyclerView tall enough for every row and returns the rows. */
    protected static List<View> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 30000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /** The row of a list whose TextView of the id reads the text. */
    protected static View row(Activity a, int listId, int textId, String text) {
        RecyclerView rv = a.findViewById(listId);
        return waitFor(() -> {
            for (View r : rows(rv))
                if (((TextView) r.findViewById(textId)).getText().toString().equals(text)) return r;
            return null;
        });
    }

    /** Picks an entry of a dropdown field once it is loaded, as a tap on that entry does. */
    protected static void pick(Activity a, int id, String text) {
        AutoCompleteTextView v = a.findViewById(id);
        int position = waitFor(() -> {
            for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++)
                if (text.equals(v.getAdapter().getItem(i).toString())) return i;
            return null;
        });
        v.setText(text, false);
        v.getOnItemClickListener().onItemClick(null, null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the date-time field's dialog, moves its date the given days ahead and sets it. */
    protected static void pickDateTime(Activity a, int id, int daysAhead) {
        a.findViewById(id).performClick();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        find(root, DatePicker.class, d -> true).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        find(root, Button.class, b -> b.getText().toString().equals("Set")).performClick();
    }

    /** Answers the camera intent the activity started: a small JPEG in its output file. */
    protected static void takePhoto(Activity a) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // the queue also holds the screens started before without a result
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()))
            capture = shadowOf(a).getNextStartedActivityForResult();
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        List<String> path = uri.getPathSegments();
        File file = new File(a.getExternalFilesDir(null), String.join("/", path.subList(1, path.size())));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(jpegBase64(), Base64.DEFAULT));
        }
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /** Answers every question of the checklist page shown with Yes, with a photo where one is mandatory. */
    protected static void answerPage(Activity checklist) throws Exception {
        for (View row : rows(checklist.findViewById(R.id.checklist_recyclerview))) {
            ((RadioButton) row.findViewById(R.id.yes_btn)).performClick();
            if (row.findViewById(R.id.star).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.upload_img).performClick();
                takePhoto(checklist);
            }
        }
    }

    /** On the checklist's last page: comments, acceptance, Submit; returns the server's message after OK. */
    protected static String submitChecklist(Activity checklist) {
        ((TextView) checklist.findViewById(R.id.comments)).setText("All checked on site");
        ((android.widget.CheckBox) checklist.findViewById(R.id.verify)).setChecked(true);
        checklist.findViewById(R.id.submit).performClick();
        Dialog d = waitForMessage();
        String message = alertMessage(d);
        clickOk(d);
        return message;
    }

    /** A showing alert with a message, not a progress dialog. */
    protected static Dialog waitForMessage() {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(android.R.id.message) != null ? d : null;
        });
    }

    /** Opens the permit from the list of a dashboard tile (as the tile's click starts it) and waits for its details. */
    protected static DetailPermitActivity openPermit(String tileLabel, int permitId) {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), PermitListingActivity.class).putExtra("selected_status", tileLabel);
        PermitListingActivity listing = Robolectric.buildActivity(PermitListingActivity.class, list).setup().get();
        row(listing, R.id.list_layout, R.id.permit_id, "Permit ID: " + permitId).performClick();
        Intent details = shadowOf(listing).getNextStartedActivity();
        assertNotNull(details);
        DetailPermitActivity detail = Robolectric.buildActivity(DetailPermitActivity.class, details).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.permit_id)).getText().toString().equals("" + permitId));
        return detail;
    }
}
