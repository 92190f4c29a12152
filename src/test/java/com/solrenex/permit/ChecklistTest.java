/*
 * Runs a Hot permit's checklist through the details screen for the issuer, the requester and a
 * reviewer, then checks what the backend records. Each test creates or picks a permit, enters as a
 * role, opens the permit from a dashboard tile, and taps the checklist entry to reach the
 * checklist screen. answerHotChecklist then answers both pages and stops on the last one, where
 * submitChecklist returns the result message. Camera and location permissions are granted before
 * each test. The recorded permit is read back through permit and statusOf.
 */
package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mActivities.CheckListNewActivity;
import com.solrenex.mActivities.DetailPermitActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A permit's checklist opened from its details and submitted by the issuer, the requester or a reviewer. */
public class ChecklistTest extends PermitSteps {

    @Before
    public void phone() {
        phoneWithCamera(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Taps the details' checklist and opens the checklist screen it starts. */
    private static CheckListNewActivity openChecklist(DetailPermitActivity detail) {
        // The details screen starts the checklist as a new activity, which next then opens.
        detail.findViewById(R.id.checklist_layout).performClick();
        return next(detail, CheckListNewActivity.class);
    }

    /** Answers both Hot pages (the first question of the first page with the option given) and moves to the last page. */
    private static void answerHotChecklist(CheckListNewActivity checklist, int firstOption) throws Exception {
        // answerPage fills the page, and the first question is then answered again with the option
        // given, so a test can make it Yes or No.
        answerPage(checklist);
        ((RadioButton) rows(checklist.findViewById(R.id.checklist_recyclerview)).get(0).findViewById(firstOption)).performClick();
        checklist.findViewById(R.id.next_btn).performClick();
        answerPage(checklist);
        checklist.findViewById(R.id.next_btn).performClick();
        // The submit button shows only on the last page, so its visibility proves that both pages
        // were passed.
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.submit).getVisibility());
    }

    @Test
    public void issuerApprovesNewRequestWithEveryPageAnswered() throws Exception {
        String id = requestHotPermit();
        enterAs("issuer1", "Issuer");
        CheckListNewActivity checklist = openChecklist(openPermit("New Request", id));
        // the requester's answer and photo show before the issuer answers
        View first = rows(checklist.findViewById(R.id.checklist_recyclerview)).get(0);
        // Before the issuer answers, the first row shows the requester's reply and photo, and no
        // list of earlier reviewer responses.
        assertEquals("Requester: Yes", text(first, R.id.requester_reply));
        assertEquals(View.VISIBLE, first.findViewById(R.id.uploaded_img_requester).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.responselist).getVisibility());
        answerHotChecklist(checklist, R.id.yes_btn);
        assertEquals("Permit " + id + " approved", submitChecklist(checklist));
        assertEquals("Approved", statusOf(id));
        // the answers of the first page are sent too, not only those of the last
        JSONArray firstPage = permit(id).getJSONArray("chList").getJSONObject(0).getJSONArray("CCheckList");
        for (int i = 0; i < firstPage.length(); i++)
            assertEquals("Issuer", firstPage.getJSONObject(i).getJSONArray("ReviewerResponse").getJSONObject(0).getString("RoleType"));
    }

    @Test
    public void eachRowOpensItsOwnPhotoAndAThirdOptionIsChosen() throws Exception {
        String id = requestHotPermit();
        enterAs("issuer1", "Issuer");
        CheckListNewActivity checklist = openChecklist(openPermit("New Request", id));
        // photos of two rows (each made 612 wide): the first row's image opens the first photo
        List<View> page = rows(checklist.findViewById(R.id.checklist_recyclerview));
        // Each row's upload button fills only that row's photo, and the two captures differ in
        // shape.
        page.get(0).findViewById(R.id.upload_img).performClick();
        answerCamera(checklist, 900, 1000);
        page.get(1).findViewById(R.id.upload_img).performClick();
        answerCamera(checklist, 1000, 900);
        page.get(0).findViewById(R.id.uploaded_img).performClick();
        ImageView shown = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_imageview);
        // Both captures are scaled to 612 wide. 900 x 1000 becomes 612 x 680, while 1000 x 900
        // becomes about 612 x 551, so a height of 680 shows that the first row's own photo was
        // opened.
        assertEquals(680, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        answerPage(checklist);
        checklist.findViewById(R.id.next_btn).performClick();
        // the fire watcher question has three options: Yes, No and NA
        answerPage(checklist);
        // The third row of the second page is the fire-watcher question; its third button is shown
        // and reads NA.
        RadioButton na = rows(checklist.findViewById(R.id.checklist_recyclerview)).get(2).findViewById(R.id.review_btn);
        assertEquals(View.VISIBLE, na.getVisibility());
        assertEquals("NA", na.getText().toString());
        na.performClick();
        checklist.findViewById(R.id.next_btn).performClick();
        assertEquals("Permit " + id + " approved", submitChecklist(checklist));
        JSONObject watcher = permit(id).getJSONArray("chList").getJSONObject(1).getJSONArray("CCheckList").getJSONObject(2);
        // The NA choice is stored as the approval status of that question's response.
        assertEquals("NA", watcher.getJSONArray("ReviewerResponse").getJSONObject(0).getString("ApprovalStatus"));
    }

    @Test
    public void mandatoryAnswerAndPhotoAreAskedFor() throws Exception {
        String id = requestHotPermit();
        enterAs("issuer1", "Issuer");
        CheckListNewActivity checklist = openChecklist(openPermit("New Request", id));
        // Moving on with nothing answered is refused with a toast.
        checklist.findViewById(R.id.next_btn).performClick();
        assertEquals("Kindly select yes or no for each Checklist*", ShadowToast.getTextOfLatestToast());
        for (View row : rows(checklist.findViewById(R.id.checklist_recyclerview)))
            ((RadioButton) row.findViewById(R.id.yes_btn)).performClick();
        checklist.findViewById(R.id.next_btn).performClick();
        // With every answer Yes, the missing photo is asked for next, and the screen stays on the
        // first page while the permit stays Pending.
        assertEquals("Kindly capture image  from Camera*", ShadowToast.getTextOfLatestToast());
        assertEquals("Work area preparation", ((TextView) checklist.findViewById(R.id.checkListTitle)).getText().toString());
        assertEquals("Pending", statusOf(id));
    }

    @Test
    public void requesterResubmitsSuspendedPermitButIsSentToEditRejectedOne() throws Exception {
        String suspended = requestHotPermit();
        // The first permit is decided by the issuer and then sent back with remarks through a
        // direct backend call, so it is listed under Suspended; the second permit is rejected by
        // the issuer.
        issuerDecides(suspended, false);
        call("method", "23", "userid", "2", "permitid", suspended, "RoleType", "Issuer", "remarks", "Gas smell near the site");
        String rejected = requestHotPermit();
        assertEquals("Rejected", issuerDecides(rejected, true));
        enterAs("requester1", "Requester");

        DetailPermitActivity rejectedDetail = openPermit("Rejected", rejected);
        rejectedDetail.findViewById(R.id.checklist_layout).performClick();
        // Opening a rejected permit's checklist is refused with a toast, and no screen is started.
        assertEquals("Please Edit the whole permit", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rejectedDetail).getNextStartedActivity());

        CheckListNewActivity checklist = openChecklist(openPermit("Suspended", suspended));
        // the issuer's earlier answer shows with each question
        View response = rows(rows(checklist.findViewById(R.id.checklist_recyclerview)).get(0).findViewById(R.id.responselist)).get(0);
        assertEquals("Isha Issuer", text(response, R.id.reviewedby));
        assertEquals("Yes", text(response, R.id.approvalstatus));
        answerHotChecklist(checklist, R.id.yes_btn);
        assertEquals("Permit " + suspended + " re-submitted successfully", submitChecklist(checklist));
        // Re-submission returns the permit to Pending, as seen from the requester's side.
        assertEquals("Pending", statusOf(suspended, "1", "Requester"));
    }

    @Test
    public void reviewerRejectsPermitPendingWithThemByAnsweringNo() throws Exception {
        enterAs("reviewer1", "Reviewer");
        // Permit 103 is one the backend already holds, opened from the reviewer's New Request
        // tile.
        CheckListNewActivity checklist = openChecklist(openPermit("New Request", "103"));
        // Answering No on the first question makes the submission reject the permit.
        answerHotChecklist(checklist, R.id.no_btn);
        assertEquals("Permit 103 rejected by reviewer", submitChecklist(checklist));
        assertEquals("Rejected By Reviewer", statusOf("103", "3", "Reviewer"));
    }
}
