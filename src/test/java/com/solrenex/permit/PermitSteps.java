package com.solrenex.permit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.PermitTest;
import com.solrenex.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/** Steps of the permit tests: requests arranged over HTTP, and the request form's and checklist's controls. */
public abstract class PermitSteps extends PermitTest {

    /** requester1's new request in North Control Room (Pending); extra parameters are added. */
    protected static String newPermit(String type, String... more) {
        List<String> kv = new ArrayList<>(List.of("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", type,
                "WorkTypeID", "1", "ControlRoomID", "1", "Location", "Sector 9 CNG Station", "JobID", "11",
                "StartDateTime", inHours(1), "EndDateTime", inHours(9), "NearestHospitalMobNo", "9810055555",
                "Comments", "Overhaul", "ChecklistID", type.equals("Hot") ? "101|102" : "201|202",
                "OptionID", type.equals("Hot") ? "1011|1021" : "2011|2021"));
        kv.addAll(List.of(more));
        return call(kv.toArray(new String[0])).optString("PermitID");
    }

    /** issuer1 approves the request; then requester1 starts it (Work in Progress) when asked. */
    protected static void approve(String id, boolean start) {
        call("method", "8", "userid", "2", "RoleType", "Issuer", "PermitID", id);
        if (start) call("method", "14", "userid", "1", "PermitID", id, "PermitStatus", "Work in Progress", "Notes", "Permit started");
    }

    /** requester1's Hot request (work type 2, North Control Room) with every answer Yes; returns its ID. */
    protected static String requestHotPermit() {
        String photo = jpegBase64(40, 30);
        return call("method", "8", "userid", "1", "RoleType", "Requester", "PermitType", "Hot", "WorkTypeID", "2",
                "ControlRoomID", "1", "DepartmentID", "1", "Location", "Lane 9, Green Park", "ExpireIn", "08 hours",
                "JobDescription", "Pipe welding", "StartDateTime", inHours(1), "EndDateTime", inHours(9), "StcNo", "STC1011",
                "ChecklistID", "101|102|103|104|105|106", "OptionID", "1011|1021|1031|1041|1051|1061",
                "Photos", photo + "||||" + photo + "|", "Comments", "Welding of the new joint").optString("PermitID");
    }

    /** An issuer's decision on a Hot permit: every answer Yes, or the first one No. */
    protected static String issuerDecides(String permitId, boolean reject) {
        return call("method", "8", "userid", "2", "RoleType", "Issuer", "PermitID", permitId,
                "ChecklistID", "101|102|103|104|105", "OptionID", (reject ? "1012" : "1011") + "|1021|1031|1041|1051",
                "Comments", "Checked").optString("PermitStatus");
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

    /** The row of a list whose TextView of the id reads the text. */
    protected static View row(Activity a, int listId, int textId, String text) {
        RecyclerView rv = a.findViewById(listId);
        return waitFor(() -> {
            for (View r : rows(rv))
                if (text(r, textId).equals(text)) return r;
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
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Answers every question of the checklist page shown with Yes, with a photo where one is mandatory. */
    protected static void answerPage(Activity checklist) throws Exception {
        for (View row : rows(checklist.findViewById(R.id.checklist_recyclerview))) {
            ((RadioButton) row.findViewById(R.id.yes_btn)).performClick();
            if (row.findViewById(R.id.star).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.upload_img).performClick();
                answerCamera(checklist);
            }
        }
    }

    /** On the checklist's last page: comments, acceptance, Submit; returns the server's message after OK. */
    protected static String submitChecklist(Activity checklist) {
        ((TextView) checklist.findViewById(R.id.comments)).setText("All checked on site");
        ((CheckBox) checklist.findViewById(R.id.verify)).setChecked(true);
        checklist.findViewById(R.id.submit).performClick();
        Dialog d = waitForAlert();
        String message = alertMessage(d);
        clickOk(d);
        return message;
    }
}
