package com.solrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.PreferenceUtil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.StandInBackend;

/**
 * Base of the app's tests: the stand-in backend runs on 127.0.0.1:80 (stubs/hosts points the app's host
 * names there), fresh from its seed for every test; the app starts behind the splash's root gate, with the
 * preferences the splash leaves. Here too are the steps tests of several packages share: screens and their
 * views, calls to the stand-in backend over HTTP, and the phone's camera, photos and position.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSWORD = "Pass@123";

    protected StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        Field instance = PreferenceUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Android creates the manifest's providers at start; Robolectric leaves Picasso's to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider caches its roots statically, but every test has its own files directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        SelectRoleActivity.selected_role = "start";
        SelectRoleActivity.selected_control_room = "start";
        SelectRoleActivity.selected_control_room_id = "";
        SelectRoleActivity.previous_selection = "";
        // Every test has its own backend, so the app's one HTTP client starts afresh: no pooled
        // connection or retried request of an earlier test reaches this one.
        Field client = Constants.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        backend = StandInBackend.start(80, Paths.get("stubs/seed.json"));
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
                .setWebsiteUrl("http://swp.company.example/");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Idles the main looper until the value is non-null and true (when Boolean), at most 20 s. */
    protected static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
        return null;
    }

    /** Waits for a showing dialog that holds the given view id. */
    protected static Dialog waitForDialog(int viewId) {
        return waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) return d;
            }
            return null;
        });
    }

    /** Waits for a new showing alert with a message (androidx or framework), not a progress dialog. */
    protected static Dialog waitForAlert() {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(android.R.id.message) != null ? d : null;
        });
    }

    protected static String alertMessage(Dialog d) {
        return String.valueOf(((android.widget.TextView) d.findViewById(android.R.id.message)).getText());
    }

    protected static void clickOk(Dialog d) {
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest OTP the stand-in backend sent to the user. */
    protected String lastOtp(String user) {
        List<String> out = backend.outbox();
        Pattern p = Pattern.compile("OTP (\\d+) for " + Pattern.quote(user) + "\\b");
        for (int i = out.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(out.get(i));
            if (m.find()) return m.group(1);
        }
        fail("no OTP for " + user);
        return null;
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in through LoginActivity and its OTP dialog; returns the screen it starts next. */
    protected Intent logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_edt, user);
        type(login, R.id.pass_edt, password);
        login.findViewById(R.id.login_btn).performClick();
        Dialog otp = waitForDialog(R.id.otpDigit1);
        ((EditText) otp.findViewById(R.id.otpDigit1)).setText(lastOtp(user));
        otp.findViewById(R.id.buttonVerify).performClick();
        clickOk(waitForAlert());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    protected Intent logIn(String user) {
        return logIn(user, PASSWORD);
    }

    /**
     * Logs in, then stores the role and control room as SelectRoleActivity's Next does (its own test
     * covers that screen); the dashboard and the permit screens read them.
     */
    protected void enterAs(String user, String role, String roomId, String roomName) {
        logIn(user);
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        prefs.setRoleType(role);
        prefs.setControlRoom(roomName);
        prefs.setControlRoomId(roomId);
    }

    protected void enterAs(String user, String role) {
        enterAs(user, role, "1", "North Control Room");
    }

    // ---------------------------------------------------------------- screens and their views

    protected static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    protected static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lays out a RecyclerView tall enough for every row and returns the rows. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** A tap as a user makes it: a moment after the last one (the screens ignore double taps). */
    protected static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a shown view of the screen. */
    protected static void tap(Activity a, int id) {
        assertEquals("not shown: " + a.getResources().getResourceEntryName(id), View.VISIBLE, a.findViewById(id).getVisibility());
        tap(a.findViewById(id));
    }

    /** The Intent of the next screen the activity started. */
    protected static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** The screen of the type the intent starts, built from it. */
    protected static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen of the type the activity started next, built from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(started(from), type);
    }

    // ---------------------------------------------------------------- the stand-in backend over HTTP

    /** A call to the stand-in backend (form POST: "name", value, ...); Data[0], which must report success. */
    protected static JSONObject call(String... kv) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/mobilelistener.aspx").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String json;
            try (InputStream in = c.getInputStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject first = new JSONObject(json).getJSONArray("Data").getJSONObject(0);
            assertEquals(json, "1", first.getString("Status"));
            return first;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A file the stand-in backend serves (a photo, a document). */
    protected static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    // ---------------------------------------------------------------- the phone: camera, photos, position

    /** A w x h JPEG. */
    protected static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A w x h JPEG in Base64, as photos are sent to the backend. */
    protected static String jpegBase64(int w, int h) {
        return Base64.encodeToString(jpeg(w, h), Base64.DEFAULT);
    }

    /** Puts a camera app on the phone (one that answers ACTION_IMAGE_CAPTURE) and grants the app the permissions. */
    protected static void phoneWithCamera(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, capture);
    }

    /** Answers the camera the screen started last with a 900 x 1000 photo written where it asked. */
    protected static void answerCamera(Activity a) throws Exception {
        answerCamera(a, 900, 1000);
    }

    /** Answers the camera the screen started last with a w x h photo written where it asked. */
    protected static void answerCamera(Activity a, int w, int h) throws Exception {
        ShadowActivity.IntentForResult last = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("no camera started", last);
        Intent camera = last.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The provider's "external_files" path is the app's external files folder.
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(a.getPackageName() + ".provider", uri.getAuthority());
        File file = new File(a.getExternalFilesDir(null), uri.getPath().replaceFirst("^/external_files/", ""));
        try (OutputStream o = new FileOutputStream(file)) {
            o.write(jpeg(w, h));
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the phone's position, from an enabled GPS provider. */
    protected static void standAt(double lat, double lng) {
        ShadowLocationManager lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
    }
}
