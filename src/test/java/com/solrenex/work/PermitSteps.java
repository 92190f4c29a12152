package com.solrenex.work;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.solrenex.PermitTest;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mModels.ReviewerModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps of the permit-work tests: a permit's state arranged by plain HTTP calls to the stand-in
 * backend, the permit opened from its list as the user who acts, a position on the phone and a
 * camera that answers.
 */
public abstract class PermitSteps extends PermitTest {

    static final String SITE_LAT = "28.6139", SITE_LNG = "77.2090";
    static final String ALL_YES = "1011|1021|1031|1041|1051|1061";
    protected Application app;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        phoneWithCamera(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        standAt(28.6139, 77.2090);
    }

    /** requester1's new Hot permit at the Sector 9 site of control room 1: Pending. */
    protected static String pendingPermit(int startHours, int endHours) {
        return call("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", "Hot", "WorkTypeID", "1",
                "ControlRoomID", "1", "Location", "Sector 9 CNG Station", "JobID", "11",
                "JobDescription", "Compressor maintenance", "StartDateTime", inHours(startHours), "EndDateTime", inHours(endHours),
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

    /** The newest entry of the permit's log. */
    protected static JSONObject lastLog(String id) {
        JSONArray log = permit(id).optJSONArray("PermitLog");
        return log.optJSONObject(log.length() - 1);
    }

    /** Logs in as the user in the role, opens the dashboard tile's list and there the permit's details. */
    protected DetailPermitActivity openAs(String user, String role, String tile, String permitId) {
        enterAs(user, role);
        return openPermit(tile, permitId);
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
}
