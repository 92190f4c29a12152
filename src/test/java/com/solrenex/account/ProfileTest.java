package com.solrenex.account;

import static com.solrenex.account.LoginTest.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;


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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 10 and 11: profile (e-mail, photo) and FAQ, from the dashboard's drawer. */
public class ProfileTest extends AppTest {

    private Activity fromDrawer(String user, int item, Class<? extends Activity> type) {
        enterAs(user, "Requester");
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(item).performClick();
        Intent intent = shadowOf(dash).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Plays the camera: writes a JPEG where the capture intent asks and answers OK. */
    static byte[] takePhoto(Activity a, Intent capture) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(a.getExternalFilesDir(null), out.getPath().replaceFirst("^/[^/]+/", ""));
        Bitmap b = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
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
        assertEquals(View.VISIBLE, profile.findViewById(R.id.end_date).getVisibility());

        profile.findViewById(R.id.edit).performClick();
        Dialog edit = waitForDialog(R.id.email_id);
        EditText mail = edit.findViewById(R.id.email_id);
        mail.setText("kavita.vendor.example");
        edit.findViewById(R.id.submit).performClick();
        assertEquals("Please enter valid email id.", error(mail));
        mail.setText("kavita@vendor.example");
        edit.findViewById(R.id.submit).performClick();
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!edit.isShowing());
        assertEquals("kavita@vendor.example", text(profile, R.id.emailid));

        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.camera).performClick();
        takePhoto(profile, shadowOf(profile).getNextStartedActivityForResult().intent);
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        String photo = PreferenceUtil.getInstance(profile).getLoginUserModel().getPhoto();
        assertTrue(photo, photo.matches("http://service\\.example/photos/p\\d+\\.jpg"));
        byte[] stored = get(photo);
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
    }

    @Test
    public void employeeProfileHidesTheStcCard() {
        Activity profile = fromDrawer("requester1", R.id.profile_layout, ProfileActivity.class);
        assertEquals("Ravi Requester", text(profile, R.id.name_approved));
        assertEquals(View.GONE, profile.findViewById(R.id.stc_no).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.end_date).getVisibility());
    }

    @Test
    public void faqLoadsItsPage() {
        Activity faq = fromDrawer("requester1", R.id.faq_layout, FaqActivity.class);
        assertEquals("FAQ", text(faq, R.id.heading));
        assertEquals("https://faq-portal.example/faq.html", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        faq.findViewById(R.id.back).performClick();
        assertTrue(faq.isFinishing());
    }
}
