package com.solrenex;

import android.content.Intent;
import android.view.View;

import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PermitListingActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the tests on permits (the permit, work and dashboard tests): a permit's state arranged and read by
 * plain HTTP calls to the stand-in backend, and a permit opened from the list of a dashboard tile.
 */
public abstract class PermitTest extends AppTest {

    /** The date and time the hours from now, as the backend takes them. */
    protected static String inHours(int hours) {
        return LocalDateTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm"));
    }

    /** The name of this month's log file, which the app writes in its external files folder. */
    protected static String logName() {
        return "IGL_SWP" + new SimpleDateFormat("MMMyyyy").format(new Date()) + ".log";
    }

    /** The permit in full (method 11), as the user in the role sees it. */
    protected static JSONObject permit(String id, String userId, String role) {
        return call("method", "11", "userid", userId, "permitid", id, "roleType", role);
    }

    /** The permit in full, as issuer1 sees it. */
    protected static JSONObject permit(String id) {
        return permit(id, "2", "Issuer");
    }

    protected static String statusOf(String id, String userId, String role) {
        return permit(id, userId, role).optString("PermitStatus");
    }

    protected static String statusOf(String id) {
        return permit(id).optString("PermitStatus");
    }

    /** issuer1 records a paper permit with a photo of each page. */
    protected static String paperPermit(String no, String persons, String... pages) {
        return call("method", "8", "userid", "2", "RoleType", "Issuer", "PermitNo", no, "Requester", "Vijay Vendor",
                "Contractor", "Acme Pipes", "NoOfPerson", persons, "IssuerID", "2", "ReviewerID", "3", "PermitType", "Cold",
                "WorkTypeID", "2", "ControlRoomID", "1", "Location", "Lane 4, Green Park", "JobID", "22",
                "StartDateTime", inHours(-2), "EndDateTime", inHours(6), "Photos", String.join("|", pages)).optString("PermitID");
    }

    /** The permit ids a list screen shows, in order. */
    protected static List<String> ids(PermitListingActivity list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list.findViewById(R.id.list_layout))) out.add(text(row, R.id.permit_id).replace("Permit ID: ", ""));
        return out;
    }

    /** The list screen the intent starts, once its rows are in. */
    protected static PermitListingActivity list(Intent intent) {
        PermitListingActivity list = Robolectric.buildActivity(PermitListingActivity.class, intent).setup().get();
        waitFor(() -> !ids(list).isEmpty());
        return list;
    }

    /** The list of a dashboard tile, started as the tile starts it, once its rows are in. */
    protected static PermitListingActivity list(String selectedStatus) {
        return list(new Intent(RuntimeEnvironment.getApplication(), PermitListingActivity.class)
                .putExtra("selected_status", selectedStatus));
    }

    /** Taps the permit's row and returns the Intent the list starts. */
    protected static Intent tapRow(PermitListingActivity list, String id) {
        rows(list.findViewById(R.id.list_layout)).get(ids(list).indexOf(id)).performClick();
        return started(list);
    }

    /** The permit's details, opened from its row of the list, once loaded. */
    protected static DetailPermitActivity openPermit(PermitListingActivity list, String id) {
        DetailPermitActivity d = open(tapRow(list, id), DetailPermitActivity.class);
        waitFor(() -> text(d, R.id.permit_id).equals(id) && !text(d, R.id.name).isEmpty());
        return d;
    }

    /** The permit's details, opened from the list of the dashboard tile, once loaded. */
    protected static DetailPermitActivity openPermit(String selectedStatus, String id) {
        return openPermit(list(selectedStatus), id);
    }
}
