package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PermitListingActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Steps the permit tests share: arranging permits over HTTP, and walking list and details. */
public abstract class PermitSteps extends AppTest {

    /** A call to the stand-in backend, as state is arranged before the job under test; it must succeed. */
    protected static JSONObject api(String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/mobilelistener.aspx").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String json = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject d = new JSONObject(json).getJSONArray("Data").getJSONObject(0);
        assertEquals(json, "1", d.getString("Status"));
        return d;
    }

    private static String inHours(int h) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(System.currentTimeMillis() + h * 3600_000L));
    }

    protected static String jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** requester1's new request in North Control Room (Pending); extra parameters are added. */
    protected static String newPermit(String type, String... more) throws Exception {
        List<String> kv = new ArrayList<>(List.of("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", type,
                "WorkTypeID", "1", "ControlRoomID", "1", "Location", "Sector 9 CNG Station", "JobID", "11",
                "StartDateTime", inHours(1), "EndDateTime", inHours(9), "NearestHospitalMobNo", "9810055555",
                "Comments", "Overhaul", "ChecklistID", type.equals("Hot") ? "101|102" : "201|202",
                "OptionID", type.equals("Hot") ? "1011|1021" : "2011|2021"));
        kv.addAll(List.of(more));
        return api(kv.toArray(new String[0])).getString("PermitID");
    }

    /** issuer1 approves the request; then requester1 starts it (Work in Progress) when asked. */
    protected static void approve(String id, boolean start) throws Exception {
        api("method", "8", "userid", "2", "RoleType", "Issuer", "PermitID", id);
        if (start) api("method", "14", "userid", "1", "PermitID", id, "PermitStatus", "Work in Progress", "Notes", "Permit started");
    }

    /** issuer1 records a paper permit with a photo of each page. */
    protected static String paperPermit(String no, String persons, String... pages) throws Exception {
        return api("method", "8", "userid", "2", "RoleType", "Issuer", "PermitNo", no, "Requester", "Vijay Vendor",
                "Contractor", "Acme Pipes", "NoOfPerson", persons, "IssuerID", "2", "ReviewerID", "3", "PermitType", "Cold",
                "WorkTypeID", "2", "ControlRoomID", "1", "Location", "Lane 4, Green Park", "JobID", "22",
                "StartDateTime", inHours(-2), "EndDateTime", inHours(6), "Photos", String.join("|", pages)).getString("PermitID");
    }

    /** The rows a RecyclerView shows, laid out in full. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    protected static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    protected static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** The permit ids a list screen shows, in order. */
    protected static List<String> ids(PermitListingActivity list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list.findViewById(R.id.list_layout))) out.add(text(row, R.id.permit_id).replace("Permit ID: ", ""));
        return out;
    }

    /** The list of a dashboard tile, started as the tile starts it, once its rows are in. */
    protected static PermitListingActivity list(String selectedStatus) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermitListingActivity.class)
                .putExtra("selected_status", selectedStatus);
        PermitListingActivity list = Robolectric.buildActivity(PermitListingActivity.class, intent).setup().get();
        waitFor(() -> !ids(list).isEmpty());
        return list;
    }

    /** Taps the permit's row and returns the Intent the list starts. */
    protected static Intent tapRow(PermitListingActivity list, String id) {
        List<String> shown = ids(list);
        rows(list.findViewById(R.id.list_layout)).get(shown.indexOf(id)).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The permit's details, opened from the list of the tile, once loaded. */
    protected static DetailPermitActivity details(String selectedStatus, String id) {
        Intent intent = tapRow(list(selectedStatus), id);
        DetailPermitActivity d = Robolectric.buildActivity(DetailPermitActivity.class, intent).setup().get();
        waitFor(() -> text(d, R.id.permit_id).equals(id) && !text(d, R.id.name).isEmpty());
        return d;
    }

    /** A user's tap on a view of the details, past its one-second double-tap guard. */
    protected static Intent tap(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
