/*
 * Drives a requester's new-permit flow through Robolectric activities. Tapping new request on the
 * dashboard starts the form, the filled form starts the checklist, and submitting the checklist
 * returns to the dashboard. Each screen is built from the intent the one before it started, so the
 * steps run strictly in that order. The first test also checks the checklist pages PreferenceUtil
 * stored and the permit record read back. The second checks the dashboard's two refusals, and the
 * third checks the form's field errors.
 */
package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mActivities.CheckListNewActivity;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.PermitRFormActivity;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mUtils.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** A requester's new permit request from the dashboard's + button, its form and its checklist. */
public class NewRequestTest extends PermitSteps {

    /**
     * Passes the camera and both location permissions to phoneWithCamera before every test in this
     * class.
     */
    @Before
    public void phone() {
        phoneWithCamera(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns the error text set on the TextView of the id as a String, or null when that view has
     * no error set.
     */
    private static String error(PermitRFormActivity form, int id) {
        CharSequence e = ((TextView) form.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Fills every field of the form but the team. */
    private static void fillForm(PermitRFormActivity form) {
        // Hot is chosen here so that the checklist intent later carries PermitType Hot, as the
        // first test asserts.
        form.findViewById(R.id.permit_type_hot).performClick();
        pick(form, R.id.work_type, "PNG Pipeline Laying");
        pick(form, R.id.control_room, "North Control Room");
        pick(form, R.id.department, "Operations");
        type(form, R.id.location, "Lane 9, Green Park");
        pick(form, R.id.expirein, "08 hours");
        type(form, R.id.job_description, "Welding of the new joint");
        // Start is today and end is one day ahead, so the end always falls after the start.
        pickDateTime(form, R.id.permit_start_datetime, 0);
        pickDateTime(form, R.id.permit_end_datetime, 1);
    }

    /**
     * One team member, STC1011, is added by search; the rest comes from fillForm.
     */
    @Test
    public void newRequestGoesFromDashboardThroughFormAndChecklistToBackend() throws Exception {
        enterAs("requester1", "Requester");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(R.id.new_request).performClick();
        // The form is built from the intent the dashboard started, so any extras the dashboard put
        // in it reach the form.
        Intent formIntent = waitFor(() -> shadowOf(dash).getNextStartedActivity());
        assertEquals(PermitRFormActivity.class.getName(), formIntent.getComponent().getClassName());

        PermitRFormActivity form = Robolectric.buildActivity(PermitRFormActivity.class, formIntent).setup().get();
        fillForm(form);
        // The team is added outside fillForm so that the third test can leave it empty and check
        // the team error on its own.
        type(form, R.id.stc_no, "STC1011");
        form.findViewById(R.id.searchbutton).performClick();
        // row waits until the team list holds a row reading Tarun Technician, which shows the
        // search added the member.
        row(form, R.id.team_recyclerview, R.id.stcName, "Tarun Technician");
        form.findViewById(R.id.next).performClick();
        Intent checklistIntent = waitFor(() -> shadowOf(form).getNextStartedActivity());
        assertEquals(CheckListNewActivity.class.getName(), checklistIntent.getComponent().getClassName());
        assertEquals("Hot", checklistIntent.getStringExtra("PermitType"));
        // pages 0..n-1; question keys unique across the pages, as CheckListNewActivity merges them
        TreeMap<Integer, CheckListInfoModel> stored = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getCheckList();
        assertEquals(List.of(0, 1), new ArrayList<>(stored.keySet()));
        // Joining page 0's keys and then page 1's keys gives 0..5 only if every key on page 0 is
        // below every key on page 1.
        List<Integer> questions = new ArrayList<>(stored.get(0).getChecklist().keySet());
        questions.addAll(stored.get(1).getChecklist().keySet());
        assertEquals(List.of(0, 1, 2, 3, 4, 5), questions);

        CheckListNewActivity checklist = Robolectric.buildActivity(CheckListNewActivity.class, checklistIntent).setup().get();
        answerPage(checklist);
        checklist.findViewById(R.id.next_btn).performClick();
        // After the first page is answered, Next shows the second page, Fire precautions, and only
        // on this last page is submitChecklist called.
        assertEquals("Fire precautions", ((TextView) checklist.findViewById(R.id.checkListTitle)).getText().toString());
        answerPage(checklist);
        String message = submitChecklist(checklist);
        assertTrue(message, message.startsWith("Permit request submitted successfully"));
        Intent back = shadowOf(checklist).getNextStartedActivity();
        assertEquals(DashActivity.class.getName(), back.getComponent().getClassName());

        DashActivity again = Robolectric.buildActivity(DashActivity.class, back).setup().get();
        // The New Request tile's count reads 1 after this single submission.
        assertEquals("1", ((TextView) row(again, R.id.dashRecVw, R.id.text, "New Request").findViewById(R.id.count)).getText().toString());
        // Keeps only the digits after "Permit ID" in the message; a message ending "Permit ID 57"
        // gives 57, and a message without that phrase comes back unchanged.
        String id = message.replaceAll(".*Permit ID (\\d+).*", "$1");
        JSONObject permit = permit(id, "1", "Requester");
        assertEquals("Pending", permit.getString("PermitStatus"));
        assertEquals("STC1011", permit.getJSONArray("Team").getJSONObject(0).getString("StcNo"));
        // Counts, over both pages, the questions whose first option (Yes) is marked as selected by
        // the requester.
        int answered = 0;
        for (int p = 0; p < 2; p++) {
            JSONArray items = permit.getJSONArray("chList").getJSONObject(p).getJSONArray("CCheckList");
            for (int i = 0; i < items.length(); i++) {
                JSONObject yes = items.getJSONObject(i).getJSONArray("Options").getJSONObject(0);
                if (yes.getString("IsRequesterSelected").equals("1")) answered++;
                // Where the photo is not optional, the data fetched for PhotoByRequester must
                // start with byte 0xFF, the first byte of a JPEG file.
                if (items.getJSONObject(i).getString("IsPhotoOptional").equals("0"))
                    assertEquals((byte) 0xFF, get(yes.getString("PhotoByRequester"))[0]);
            }
        }
        // Six answers, one for each question key 0..5 stored above.
        assertEquals(6, answered);
    }

    @Test
    public void expiredStcCardOrPendingPermitStopsNewRequest() throws Exception {
        // contractor1's STC card is expired, so the tap only shows the alert and starts no
        // activity.
        enterAs("contractor1", "Requester");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(R.id.new_request).performClick();
        assertEquals("Your STC card is expired. Kindly renew the same.", alertMessage(waitForAlert()));
        assertNull(shadowOf(dash).getNextStartedActivity());

        // requestHotPermit posts as userid 1, the requester, leaving a request that is not
        // completed, so requester1's next tap is refused.
        requestHotPermit();
        enterAs("requester1", "Requester");
        DashActivity busy = Robolectric.buildActivity(DashActivity.class).setup().get();
        busy.findViewById(R.id.new_request).performClick();
        assertEquals("Kindly complete ongoing permit before starting a new one.", alertMessage(waitForAlert()));
        assertNull(shadowOf(busy).getNextStartedActivity());
    }

    @Test
    public void formNamesMissingFieldAndRefusesExpiredTeamMember() {
        enterAs("requester1", "Requester");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(R.id.new_request).performClick();
        Intent formIntent = waitFor(() -> shadowOf(dash).getNextStartedActivity());
        PermitRFormActivity form = Robolectric.buildActivity(PermitRFormActivity.class, formIntent).setup().get();
        form.findViewById(R.id.next).performClick();
        // With nothing filled in, Next names Work For as missing.
        assertEquals("Work For is mandatory, Please select Work For", error(form, R.id.work_type));

        fillForm(form);
        form.findViewById(R.id.next).performClick();
        assertEquals("Team is mandatory, Please add team members by STC Number", error(form, R.id.stc_no));
        type(form, R.id.stc_no, "STC2001");
        form.findViewById(R.id.searchbutton).performClick();
        // STC2001's search only raises an alert, which is awaited but neither read nor dismissed.
        waitForAlert();
        form.findViewById(R.id.next).performClick();
        // The repeated team error shows the member was not added, so Next still starts nothing.
        assertEquals("Team is mandatory, Please add team members by STC Number", error(form, R.id.stc_no));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
