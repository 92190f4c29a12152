/*
 * Covers an issuer recording a paper permit. The permit is filled in on InsertPhysicalActivity,
 * its photo is taken on UploadPhysicalActivity, and then the dashboard tile, list and detail open
 * that photo in the PDF viewer. Each next screen is built from the intent the one before it
 * started. The second test checks that the location field switches between a picked list and free
 * text as the work type changes, and that destroying the form leaves no location listener. The
 * third checks the errors for a missing permit number and a missing photo.
 */
package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.InsertPhysicalActivity;
import com.solrenex.mActivities.PDF_ViewActivity;
import com.solrenex.mActivities.PermitListingActivity;
import com.solrenex.mActivities.UploadPhysicalActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** An issuer records a paper permit and uploads its photo. */
public class PhysicalPermitTest extends PermitSteps {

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
     * Reads the count of the dashboard tile whose text is tile, waiting through row until that
     * tile is listed.
     */
    private static String count(DashActivity dash, String tile) {
        return ((TextView) row(dash, R.id.dashRecVw, R.id.text, tile).findViewById(R.id.count)).getText().toString();
    }

    @Test
    public void issuerRecordsPaperPermitWhoseDetailsOpenItsPhotoAsPdf() throws Exception {
        // Places the phone at these coordinates before the dashboard and form are built.
        standAt(28.62, 77.21);
        enterAs("issuer1", "Issuer");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        // The tap goes to the tile's layout_front, not to the row itself.
        row(dash, R.id.dashRecVw, R.id.text, "Insert Physical Permit").findViewById(R.id.layout_front).performClick();
        InsertPhysicalActivity form = next(dash, InsertPhysicalActivity.class);
        type(form, R.id.permitno, "P-1001");
        // typing "Steel" leaves one work type in the dropdown, its first row
        AutoCompleteTextView workType = form.findViewById(R.id.work_type);
        waitFor(() -> workType.getAdapter() != null);
        workType.setText("Steel");
        // With one entry left, its text is set without filtering and the item-click listener is
        // called for position 0, as pick does for a tap.
        waitFor(() -> workType.getAdapter().getCount() == 1);
        workType.setText(workType.getAdapter().getItem(0).toString(), false);
        workType.getOnItemClickListener().onItemClick(null, null, 0, 0);
        pick(form, R.id.control_room, "North Control Room");
        // Steel Pipeline Maintenance has no predefined locations: the location stays free text
        assertNull(((AutoCompleteTextView) form.findViewById(R.id.location)).getAdapter());
        pick(form, R.id.department, "Operations");
        type(form, R.id.location, "Valve chamber VC-9");
        pick(form, R.id.expirein, "08 hours");
        type(form, R.id.job_description, "Valve greasing");
        pickDateTime(form, R.id.permit_start_datetime, 0);
        pickDateTime(form, R.id.permit_end_datetime, 1);
        type(form, R.id.contractor, "Sunrise Pipeline Services");
        type(form, R.id.requester, "Suresh Kumar");
        pick(form, R.id.issuer, "Isha Issuer");
        // a reviewer typed but not picked from the list is asked for, and so is a control room
        type(form, R.id.reviewer, "Rahul Reviewer");
        type(form, R.id.person, "3");
        form.findViewById(R.id.submit).performClick();
        // String.valueOf turns a missing error into "null", so a failure shows the actual value.
        assertEquals("Please Select Reviewer", String.valueOf(((TextView) form.findViewById(R.id.reviewer)).getError()));
        AutoCompleteTextView room = form.findViewById(R.id.control_room);
        // Text that matches no entry exactly counts as no control room, even though it begins like
        // one.
        room.setText("North Control", false);
        form.findViewById(R.id.submit).performClick();
        assertEquals("Control Room is mandatory, Please select Control Room", String.valueOf(room.getError()));
        // Neither error lets the form start the upload screen.
        assertNull(shadowOf(form).getNextStartedActivity());
        room.setText("North Control Room", false);
        pick(form, R.id.reviewer, "Rahul Reviewer");
        form.findViewById(R.id.submit).performClick();
        Intent next = waitFor(() -> shadowOf(form).getNextStartedActivity());
        assertEquals(UploadPhysicalActivity.class.getName(), next.getComponent().getClassName());

        UploadPhysicalActivity upload = Robolectric.buildActivity(UploadPhysicalActivity.class, next).setup().get();
        // The camera button and answerCamera supply the photo that the upload requires.
        upload.findViewById(R.id.clickCamera).performClick();
        answerCamera(upload);
        upload.findViewById(R.id.submit).performClick();
        android.app.Dialog done = waitForAlert();
        // The message names the number typed on the form, so the number reached the upload screen
        // through the intent it was built from.
        assertTrue(alertMessage(done), alertMessage(done).startsWith("Physical permit No P-1001 recorded"));
        clickOk(done);
        Intent back = shadowOf(upload).getNextStartedActivity();
        assertEquals(DashActivity.class.getName(), back.getComponent().getClassName());

        DashActivity again = Robolectric.buildActivity(DashActivity.class, back).setup().get();
        // The Physical Permit tile counts the one permit just recorded.
        assertEquals("1", count(again, "Physical Permit"));
        row(again, R.id.dashRecVw, R.id.text, "Physical Permit").findViewById(R.id.layout_front).performClick();
        PermitListingActivity listing = list(started(again));
        DetailPermitActivity detail = openPermit(listing, ids(listing).get(0));
        // Waits for the PDF button to show before reading the permit number and tapping it.
        waitFor(() -> detail.findViewById(R.id.pdf).getVisibility() == View.VISIBLE);
        assertEquals("P-1001", ((TextView) detail.findViewById(R.id.workpermitno)).getText().toString());
        detail.findViewById(R.id.pdf).performClick();
        Intent pdf = shadowOf(detail).getNextStartedActivity();
        assertEquals(PDF_ViewActivity.class.getName(), pdf.getComponent().getClassName());
    }

    @Test
    public void locationIsTypedAgainAfterHotCngOmAndItsUpdatesStopWithTheForm() {
        enterAs("issuer1", "Issuer");
        ActivityController<InsertPhysicalActivity> screen = Robolectric.buildActivity(InsertPhysicalActivity.class).setup();
        InsertPhysicalActivity form = screen.get();
        AutoCompleteTextView location = form.findViewById(R.id.location);
        // Hot CNG-O&M: the location is picked from its list, without a keyboard
        AutoCompleteTextView workType = form.findViewById(R.id.work_type);
        // The adapter in place before Hot is tapped is kept, so the wait can notice when the Hot
        // list replaces it.
        ListAdapter cold = waitFor(workType::getAdapter);
        form.findViewById(R.id.permit_type_hot).performClick();
        waitFor(() -> workType.getAdapter() != cold);
        pick(form, R.id.work_type, "CNG-O&M");
        pick(form, R.id.control_room, "North Control Room");
        // onCheckIsTextEditor returning false means the location takes no keyboard input while it
        // is picked from its list.
        assertFalse(location.onCheckIsTextEditor());
        // another work type: the location is typed again
        pick(form, R.id.work_type, "PNG Pipeline Laying");
        pick(form, R.id.control_room, "North Control Room");
        assertTrue(location.onCheckIsTextEditor());
        // no fix within 20 metres came: leaving the form ends its location updates
        screen.pause().stop().destroy();
        // After destroy, the LocationManager's shadow holds no update listener.
        assertTrue(shadowOf(form.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void missingPermitNumberOrPhotoIsAskedFor() {
        enterAs("issuer1", "Issuer");
        InsertPhysicalActivity form = Robolectric.buildActivity(InsertPhysicalActivity.class).setup().get();
        // Submitting the empty form asks for the permit number and starts nothing.
        form.findViewById(R.id.submit).performClick();
        assertEquals("Please Enter Permit No", String.valueOf(((TextView) form.findViewById(R.id.permitno)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());

        // An upload screen built without extras still refuses Submit until a photo is taken.
        UploadPhysicalActivity upload = Robolectric.buildActivity(UploadPhysicalActivity.class).setup().get();
        upload.findViewById(R.id.submit).performClick();
        assertEquals("Photo of the physical permit is mandatory, Please capture it from Camera", alertMessage(waitForAlert()));
        assertNull(shadowOf(upload).getNextStartedActivity());
    }
}
