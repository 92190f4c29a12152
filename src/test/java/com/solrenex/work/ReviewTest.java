/*
 * Drives the reviewer side of permits through Robolectric: each test arranges a permit's state
 * with permitIn and direct backend calls, opens it from a dashboard tile as a given user, acts on
 * the assign or review screen, then checks the toast or alert, the next screen, and the permit's
 * status and newest log entry. A completion review is recorded only after a position near the site
 * and a camera answer; with no fix or from far away the flow stops before any camera is started.
 */
package com.solrenex.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mActivities.AssignActivity;
import com.solrenex.mActivities.AssignReviewActivity;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.DetailPermitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Assign reviewers and review. */
public class ReviewTest extends PermitSteps {

    static final String AAFC = "Awaiting Approval for Completion";

    @Test
    public void issuerAssignsCompletionReviewers() {
        String id = permitIn(AAFC);
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Closer Request", id);
        tap(details, R.id.assignto);
        AssignActivity screen = next(details, AssignActivity.class);
        // typing narrows the list; the reviewer picked is the one typed, not the list's first row
        pick(screen.findViewById(R.id.reviewer_staff), "Meera");
        pick(screen.findViewById(R.id.reviewer_from_fire), "Rekha");
        // Rekha again, in the staff field: refused, the field and its slot empty, so Meera can be picked again
        pick(screen.findViewById(R.id.reviewer_staff), "Rekha");
        assertEquals("", text(screen, R.id.reviewer_staff));
        pick(screen.findViewById(R.id.reviewer_staff), "Meera");
        assertEquals("Meera Multi", text(screen, R.id.reviewer_staff));
        type(screen, R.id.comments, "Check before closing");
        tap(screen, R.id.submit);
        // String.valueOf turns the null text given before any toast into "null", so the condition
        // can be polled safely; only the start is fixed here and the two names are checked
        // separately, so their order in the message is not tested.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Permit " + id + " assigned to"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Meera Multi"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Rekha Reviewer"));
        assertEquals(DashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Logging in afresh as a second reviewer shows the assignment reached the backend:
        // Feedback is visible on that reviewer's details.
        details = openAs("reviewer2", "Reviewer", "Closer Request", id);
        assertEquals(View.VISIBLE, details.findViewById(R.id.feedback).getVisibility());
    }

    @Test
    public void reviewBeforeAnyFixAsksToWaitAndLeavingStopsUpdates() {
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        // Only the GPS provider's last position is cleared, and the screen below still reports
        // that no location could be fetched.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);   // indoors: no fix yet
        String id = permitIn(AAFC);
        call("method", "30", "userid", "2", "permitid", id, "AssignTo", "3", "RoleType", "Issuer", "comments", "Please check");
        DetailPermitActivity details = openAs("reviewer1", "Reviewer", "Closer Request", id);
        tap(details, R.id.feedback);
        // The baseline is taken with the details screen already open, so only listeners the review
        // screen itself adds or leaves behind change the count.
        int listening = lm.getLocationUpdateListeners().size();
        // Built through an ActivityController from the intent the details screen started, rather
        // than with next, so the test can drive pause, stop and destroy itself.
        ActivityController<AssignReviewActivity> review = Robolectric.buildActivity(AssignReviewActivity.class, started(details)).setup();
        AssignReviewActivity screen = review.get();
        tap(screen, R.id.approve);
        update(screen, "Site restored");
        assertEquals("Unable to fetch location, Please try after sometime.", ShadowToast.getTextOfLatestToast());
        // cameraStarted drains the queue of activities started for a result, so null means no
        // image capture was asked for at all.
        assertNull(cameraStarted(screen));
        tap(screen, R.id.back);
        review.pause().stop().destroy();
        // An equal count after destroy means the review screen removed every location listener it
        // registered.
        assertEquals(listening, lm.getLocationUpdateListeners().size());
    }

    @Test
    public void reviewerForwardsCompletion() {
        AssignReviewActivity screen = reviewOfCompletion();
        String id = screen.getIntent().getStringExtra("PermitID");
        tap(screen, R.id.assign_review);
        pick(screen.findViewById(R.id.reviewer_from_fire), "Rekha");
        update(screen, "Fire safety to confirm");
        waitFor(() -> ("Permit " + id + " assigned to Rekha Reviewer").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Forwarded to Rekha Reviewer: Fire safety to confirm", lastLog(id).optString("Remarks"));
    }

    @Test
    public void reviewerApprovesCompletionOnSiteWithPhoto() throws Exception {
        standAt(28.6141, 77.2092);   // about 30 m from the site
        AssignReviewActivity screen = reviewOfCompletion();
        String id = screen.getIntent().getStringExtra("PermitID");
        tap(screen, R.id.approve);
        update(screen, "Site restored");
        answerCamera(screen);
        clickOk(alertSaying("Completion approved; permit " + id + " is Complete"));
        assertEquals(DashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Complete", statusOf(id));
        // the photo went with the decision, scaled to fit 612 x 816 (900 x 1000 gives 612 x 680)
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight. Example:
        // 612 / 900 = 0.68 is below 816 / 1000 = 0.816, so width limits the scale and 1000 × 0.68
        // gives 680.
        size.inJustDecodeBounds = true;
        byte[] jpeg = get(lastLog(id).optString("Photo"));
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(612, size.outWidth);
        assertEquals(680, size.outHeight);
    }

    @Test
    public void reviewFarFromSiteIsRefused() {
        standAt(28.6239, 77.2090);   // about 1.1 km north of the site
        AssignReviewActivity screen = reviewOfCompletion();
        tap(screen, R.id.approve);
        update(screen, "Site restored");
        alertSaying("Kindly submit the review from site location.");
        assertNull(cameraStarted(screen));
        assertEquals(AAFC, statusOf(screen.getIntent().getStringExtra("PermitID")));
    }

    @Test
    public void reviewerReviewsApprovedPermit() throws Exception {
        String id = permitIn("Approved");
        DetailPermitActivity details = openAs("reviewer1", "Reviewer", "Approved", id);
        // For a reviewer on an Approved permit the opt-out button is labelled Review and leads to
        // the review screen.
        assertEquals("Review", ((TextView) details.findViewById(R.id.optout)).getText().toString());
        tap(details, R.id.optout);
        AssignReviewActivity screen = next(details, AssignReviewActivity.class);
        tap(screen, R.id.reject);
        update(screen, "Fire extinguisher missing");
        answerCamera(screen);
        alertSaying("Review of permit " + id + " recorded");
        JSONObject review = lastLog(id);
        assertEquals("Rejected", review.optString("PermitStatus"));
        assertEquals("Fire extinguisher missing", review.optString("Remarks"));
        // A rejecting review only adds a log entry; the permit itself stays Approved.
        assertEquals("Approved", statusOf(id));
    }

    /** A completion assigned to reviewer1, opened by reviewer1 from its details' Feedback. */
    private AssignReviewActivity reviewOfCompletion() {
        String id = permitIn(AAFC);
        // The issuer's assignment is made by a direct backend call, so these tests skip the assign
        // screen.
        call("method", "30", "userid", "2", "permitid", id, "AssignTo", "3", "RoleType", "Issuer", "comments", "Please check");
        DetailPermitActivity details = openAs("reviewer1", "Reviewer", "Closer Request", id);
        tap(details, R.id.feedback);
        return next(details, AssignReviewActivity.class);
    }

    /** The camera the screen started for a result, null if none. */
    private static Intent cameraStarted(Activity a) {
        // Each call removes one queued entry, so the loop consumes every intent up to and
        // including the first image capture.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.intent.getAction())) return i.intent;
        }
        return null;
    }

    /**
     * The comment is typed before verify and update are tapped, so it is in the field when the
     * update is sent.
     */
    private static void update(AssignReviewActivity screen, String comments) {
        type(screen, R.id.comments, comments);
        tap(screen, R.id.verify);
        tap(screen, R.id.update);
    }
}
