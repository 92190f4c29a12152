/*
 * Tests the screens opened from the dashboard drawer: the profile for a contractor and for an
 * employee, and the FAQ page. fromDrawer enters as a user with the Requester role, builds the
 * dashboard, taps a drawer item and returns the screen it started. The photo test registers
 * Gallery as the media provider and writes a real JPEG into the app's DCIM folder, so the camera
 * flow can find it. The upload is then fetched from the URL stored in the profile and checked.
 */
package com.solrenex.account;

import static com.solrenex.account.LoginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.FaqActivity;
import com.solrenex.mActivities.ProfileActivity;
import com.solrenex.mUtils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Profile (e-mail, photo) and FAQ, from the dashboard's drawer. */
public class ProfileTest extends AppTest {

    /** The phone's media store, holding one photo of the user's own, the newest image on the phone. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query reads it.
         */
        static File photo;
        @Override public boolean onCreate() { return true; }
        /**
         * With no selection, the one row is always returned; with a selection, it is returned only
         * when the first argument equals the photo's path. The row holds two values, so the
         * caller's projection must name exactly two columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (selection == null || photo.getPath().equals(args[0])) rows.addRow(new Object[]{1, photo.getPath()});
            return rows;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes change nothing; this provider only answers queries.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Activity fromDrawer(String user, int item, Class<? extends Activity> type) {
        enterAs(user, "Requester");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(item).performClick();
        return next(dash, type);
    }

    @Test
    public void profileShowsTheUserAndSendsANewEmailAndPhoto() throws Exception {
        Activity profile = fromDrawer("contractor2", R.id.profile_layout, ProfileActivity.class);
        assertEquals("Kavita Contractor", text(profile, R.id.name_approved));
        assertEquals("contractor2@vendor.example", text(profile, R.id.emailid));
        assertEquals("9810000010", text(profile, R.id.phone));
        assertEquals("STC2002", text(profile, R.id.stc_no));
        assertEquals("Metro Gas Contractors", text(profile, R.id.contractor_agency));
        assertEquals("Requester", text(profile, R.id.role_type));
        // The end-date card is shown for a contractor and is hidden for the employee in the next
        // test.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.end_date).getVisibility());

        profile.findViewById(R.id.edit).performClick();
        Dialog edit = waitForDialog(R.id.email_id);
        EditText mail = edit.findViewById(R.id.email_id);
        mail.setText("kavita.vendor.example");
        edit.findViewById(R.id.submit).performClick();
        // An address without "@" gets a field error, and the dialog stays open.
        assertEquals("Please enter valid email id.", error(mail));
        mail.setText("kavita@vendor.example");
        edit.findViewById(R.id.submit).performClick();
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // On success the dialog closes and the screen shows the new address without reloading.
        assertTrue(!edit.isShowing());
        assertEquals("kavita@vendor.example", text(profile, R.id.emailid));

        // Clears the earlier "Profile updated" toast so the wait below only ends after the photo
        // upload.
        ShadowToast.reset();
        Gallery.photo = new File(profile.getExternalFilesDir(Environment.DIRECTORY_DCIM), "holiday.jpg");
        Files.write(Gallery.photo.toPath(), jpeg(10, 10));
        // Registering under the "media" authority makes the app's MediaStore queries reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Granting the camera permission lets the tap go past the permission request to the
        // camera, which answerCamera then answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.camera).performClick();
        answerCamera(profile);
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        String photo = PreferenceUtil.getInstance(profile).getLoginUserModel().getPhoto();
        assertTrue(photo, photo.matches("http://service\\.example/photos/p\\d+\\.jpg"));
        byte[] stored = get(photo);
        // The fetched bytes start with 0xFF 0xD8, the JPEG start-of-image marker, so the uploaded
        // file is a real image.
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        // The local photo file is left in place after the upload.
        assertTrue(Gallery.photo.exists());
    }

    @Test
    public void employeeProfileHidesTheStcCard() {
        Activity profile = fromDrawer("requester1", R.id.profile_layout, ProfileActivity.class);
        assertEquals("Ravi Requester", text(profile, R.id.name_approved));
        // For an employee, both the STC number and the end-date card are hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.stc_no).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.end_date).getVisibility());
    }

    @Test
    public void faqLoadsItsPage() {
        Activity faq = fromDrawer("requester1", R.id.faq_layout, FaqActivity.class);
        assertEquals("FAQ", text(faq, R.id.heading));
        // The web view's last loaded page is the fixed FAQ address, and back finishes the screen.
        assertEquals("https://faq-portal.example/faq.html", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        faq.findViewById(R.id.back).performClick();
        assertTrue(faq.isFinishing());
    }
}
