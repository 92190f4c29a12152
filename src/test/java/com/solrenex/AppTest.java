package com.solrenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;

import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mUtils.PreferenceUtil;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.backend.StandInBackend;

/**
 * Base of the app's tests: the stand-in backend runs on 127.0.0.1:80 (stubs/hosts points the app's host
 * names there), fresh from its seed for every test; the app starts behind the splash's root gate, with the
 * preferences the splash leaves.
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

    /** Waits for a new showing AlertDialog (androidx or framework) and returns its message view's text. */
    protected static Dialog waitForAlert() {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null ? d : null;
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
}
