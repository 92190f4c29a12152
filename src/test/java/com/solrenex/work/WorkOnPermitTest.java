/*
 * Drives requester, issuer, officer and reviewer actions on a permit once it exists: each test
 * arranges the state with permitIn or a direct backend call, opens the permit from a dashboard
 * tile, acts on the details screen or the comment, photo, extension or assign screen it starts,
 * then checks the toast or alert and the permit's status or newest log entry. The start and end
 * offsets given to permitIn decide whether the end date has passed, which governs whether an
 * extension may be sought.
 */
package com.solrenex.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mActivities.AddingCommentsActivity;
import com.solrenex.mActivities.AddingCommentsWithPhotoActivity;
import com.solrenex.mActivities.AssignOfficerActivity;
import com.solrenex.mActivities.SeekExtensionActivity;
import com.solrenex.mActivities.DetailPermitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Work on a permit: start, progress and close, extension, suspend and opt out, completion. */
public class WorkOnPermitTest extends PermitSteps {

    @Test
    public void requesterStartsApprovedPermit() {
        String id = permitIn("Approved");
        DetailPermitActivity details = openAs("requester1", "Requester", "Approved", id);
        tap(details, R.id.start_permit);
        // String.valueOf lets the condition be polled while no toast exists yet and the latest
        // text is null.
        waitFor(() -> ("Permit " + id + " started").equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Work in Progress", statusOf(id));
    }

    @Test
    public void requesterUploadsProgressWithPhotoThenCloses() throws Exception {
        // the newest picture in the phone's gallery is the user's own
        ContentValues holiday = new ContentValues();
        holiday.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "holiday.jpg");
        holiday.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // The inserted row's DATA column, read below, gives the file path, and the JPEG bytes are
        // then written there so the gallery entry has a real picture behind it.
        Uri inGallery = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, holiday);
        File mine;
        try (Cursor c = app.getContentResolver().query(inGallery, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            mine = new File(c.getString(0));
        }
        // The parent folder may not exist yet, so it is created before writing.
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), jpeg(40, 30));
        String id = permitIn("Work in Progress");
        DetailPermitActivity details = openAs("requester1", "Requester", "Work in Progress", id);
        tap(details, R.id.upload_progress);
        sendNoteWithPhoto(next(details, AddingCommentsWithPhotoActivity.class), "Half of the valves replaced & tested");
        JSONObject note = lastLog(id);
        assertEquals("Half of the valves replaced & tested", note.optString("Remarks"));
        // Progress keeps the status at Work in Progress, and the stored photo name ends in .jpg.
        assertTrue(note.optString("Photo").endsWith(".jpg"));
        assertEquals("Work in Progress", statusOf(id));

        // Closing uses the same photo-note screen from the same details screen but moves the
        // status to Awaiting Approval for Completion.
        tap(details, R.id.close_permit);
        sendNoteWithPhoto(next(details, AddingCommentsWithPhotoActivity.class), "All work done");
        assertEquals("Awaiting Approval for Completion", statusOf(id));
        // The user's gallery file must still exist after both uploads.
        assertTrue(mine.exists());
    }

    @Test
    public void positionAllowedAtThePromptGoesWithTheNote() throws Exception {
        String id = permitIn("Work in Progress");
        // Denying all three permissions makes the photo screen ask for them when it opens; that
        // request is read back below.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        DetailPermitActivity details = openAs("requester1", "Requester", "Work in Progress", id);
        tap(details, R.id.upload_progress);
        AddingCommentsWithPhotoActivity screen = next(details, AddingCommentsWithPhotoActivity.class);
        // at the prompt the user allows location but not the camera
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The grants are set before the callback so checkSelfPermission agrees with the granted
        // entries; the results array follows the order of asked.requestedPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The camera is granted only after the callback, so a photo can still be taken for the
        // note.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sendNoteWithPhoto(screen, "Valves fitted");
        // The note carries the site latitude set by standAt in PermitSteps.phone, so the position
        // was fetched once location was allowed at the prompt.
        assertEquals(SITE_LAT, lastLog(id).optString("Lat"));
    }

    @Test
    public void requesterSeeksExtensionOnceEndDateIsReached() {
        // Offsets -5 and -1 put the end date one hour in the past, so the extension screen opens.
        String id = permitIn("Work in Progress", -5, -1);
        DetailPermitActivity details = openAs("requester1", "Requester", "Work in Progress", id);
        tap(details, R.id.extension);
        SeekExtensionActivity screen = next(details, SeekExtensionActivity.class);
        Spinner types = screen.findViewById(R.id.spinner_extension_type);
        // The test waits until both extension types are loaded before selecting.
        waitFor(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
        // Index 1 is the second type, which the backend then records as 4 hours.
        types.setSelection(1);
        type(screen, R.id.comments, "Welding takes longer");
        tap(screen, R.id.yes);
        tap(screen, R.id.done);
        // The screen must also be finishing: it closes itself once the request is accepted.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Extension requested until") && screen.isFinishing());
        JSONObject permit = permit(id);
        assertEquals("Awaiting Extension", permit.optString("PermitStatus"));
        assertEquals("4 hours", permit.optString("ExtensionType"));
    }

    @Test
    public void extensionBeforeEndDateIsRefused() {
        // An end 30 hours ahead has not been reached, so an alert is shown and no extension screen
        // is started.
        String id = permitIn("Work in Progress", -2, 30);
        DetailPermitActivity details = openAs("requester1", "Requester", "Work in Progress", id);
        tap(details, R.id.extension);
        alertSaying("Extension can be applied before end date");
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void officerThenIssuerApproveExtension() {
        String id = permitIn("Awaiting Extension");
        DetailPermitActivity details = openAs("officer1", "Officer", "Extension Request", id);
        assertEquals("Approve Extension", ((TextView) details.findViewById(R.id.approve_extension)).getText().toString());
        tap(details, R.id.approve_extension);
        clickOk(alertSaying("Extension approved; it now awaits the issuer's approval"));
        // After the officer the status is intermediate and the permit moves from the Extension
        // Request tile to Officer Approval, where the issuer gives the second approval.
        assertEquals("AwaitingExtension1stApproved", statusOf(id));

        details = openAs("issuer1", "Issuer", "Officer Approval", id);
        tap(details, R.id.approve_extension);
        alertSaying("Extension approved; permit " + id + " now ends");
        JSONObject permit = permit(id);
        assertEquals("Work in Progress", permit.optString("PermitStatus"));
        // The final approval returns the permit to Work in Progress with ProbableEndDate set to
        // the extension's end.
        assertEquals(permit.optString("ExtensionEnd"), permit.optString("ProbableEndDate"));
    }

    @Test
    public void issuerAssignsExtensionToOfficerOfEachDepartment() {
        // A second officer is created first, so the staff list holds more than one name and the
        // typed prefix decides which is picked.
        call("method", "26", "Name", "Oscar Officer", "UserName", "officer2", "MobileNo", "9810000012",
                "EmailID", "officer2@company.example", "EmployeeType", "Employee", "RoleType", "Officer",
                "ControlRoomID", "1", "WorkTypeID", "1", "DepartmentID", "1", "DesignationID", "3");
        String id = permitIn("Awaiting Extension");
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Extension Request", id);
        tap(details, R.id.assignto);
        AssignOfficerActivity screen = next(details, AssignOfficerActivity.class);
        // typing narrows each list; the name picked is the one typed, not the list's first row
        pick(screen.findViewById(R.id.reviewer_staff), "Osc");
        pick(screen.findViewById(R.id.reviewer_from_fire), "Far");
        type(screen, R.id.comments, "Both sites need a check");
        tap(screen, R.id.submit);
        alertSaying("assigned to Oscar Officer and Farah Fireofficer");
        assertEquals("Extension request assigned to Oscar Officer and Farah Fireofficer: Both sites need a check",
                lastLog(id).optString("Remarks"));
    }

    @Test
    public void issuerSuspendsWorkInProgress() {
        String id = permitIn("Work in Progress");
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Work in Progress", id);
        tap(details, R.id.suspend);
        // Suspending goes through the plain comment screen, without a photo.
        comment(next(details, AddingCommentsActivity.class), "Gas smell at the site");
        alertSaying("Permit " + id + " is now Suspended");
        assertEquals("Suspended", statusOf(id));
    }

    @Test
    public void emptyCommentIsRefused() {
        String id = permitIn("Work in Progress");
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Work in Progress", id);
        tap(details, R.id.suspend);
        comment(next(details, AddingCommentsActivity.class), "");
        // An empty comment is refused with a toast and the status stays unchanged.
        assertEquals("Please enter your comments.", ShadowToast.getTextOfLatestToast());
        assertEquals("Work in Progress", statusOf(id));
    }

    @Test
    public void reviewerOptsOutWithProgressShown() {
        String id = permitIn("Pending");
        DetailPermitActivity details = openAs("reviewer1", "Reviewer", "New Request", id);
        tap(details, R.id.optout);
        AddingCommentsActivity screen = next(details, AddingCommentsActivity.class);
        // Counted after the comment screen opens, so exactly one new progress dialog must appear
        // during submission.
        long shown = progressDialogs();
        comment(screen, "Not my area");
        assertEquals(shown + 1, progressDialogs());
        alertSaying("You have opted out of permit " + id);
        assertEquals("Opt Out", lastLog(id).optString("PermitStatus"));
    }

    @Test
    public void issuerAcceptsCompletion() {
        String id = permitIn("Awaiting Approval for Completion");
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Closer Request", id);
        // On the Closer Request tile the approve_extension button accepts the completion through a
        // comment screen.
        tap(details, R.id.approve_extension);
        comment(next(details, AddingCommentsActivity.class), "Site is clean");
        alertSaying("Permit " + id + " closed");
        assertEquals("Complete", statusOf(id));
    }

    @Test
    public void issuerClosesRevokedPermit() {
        // No permit is arranged here: permit 101 is opened straight from the Approved Revoked
        // tile, so it must already be listed there.
        DetailPermitActivity details = openAs("issuer1", "Issuer", "Approved Revoked", "101");
        tap(details, R.id.close_permit_issuer);
        comment(next(details, AddingCommentsActivity.class), "Valve made safe");
        alertSaying("Permit 101 closed");
        assertEquals("Complete", statusOf("101"));
    }

    /**
     * Types the text, ticks checkBox, then submits, in that order, so both are in place when the
     * form is sent.
     */
    private static void comment(AddingCommentsActivity screen, String text) {
        type(screen, R.id.comments, text);
        tap(screen, R.id.checkBox);
        tap(screen, R.id.submit);
    }

    /**
     * Counts every ProgressDialog recorded as shown so far, dismissed ones included, so callers
     * compare counts before and after an action.
     */
    private static long progressDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    /**
     * Waits for the preview to hold a BitmapDrawable, so the camera answer is handled before the
     * note is typed and sent, then for the upload toast and the screen finishing.
     */
    private void sendNoteWithPhoto(AddingCommentsWithPhotoActivity screen, String note) throws Exception {
        tap(screen, R.id.clickCamera);
        answerCamera(screen);
        waitFor(() -> ((ImageView) screen.findViewById(R.id.camera)).getDrawable() instanceof BitmapDrawable);
        type(screen, R.id.comments, note);
        tap(screen, R.id.checkBox);
        tap(screen, R.id.submit);
        waitFor(() -> "Photo uploaded successfully".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && screen.isFinishing());
    }
}
