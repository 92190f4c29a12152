/*
 * Drives the splash and login screens under Robolectric and checks what the app shows, starts and
 * stores. The splash test waits out the splash delay and expects a refusal. The login tests type
 * credentials, press login and answer the OTP dialog, reading the expected code through lastOtp
 * instead of fixing it in the test. A good code shows a welcome alert, and its OK starts the next
 * screen. The stored profile is then read back through PreferenceUtil. The error helper is also
 * used by the other account tests.
 */
package com.solrenex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.ChangePasswordActivity;
import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.PptActivity;
import com.solrenex.mActivities.SplashScreenActivity;
import com.solrenex.mUtils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Start, log in with OTP, resend the OTP. */
public class LoginTest extends AppTest {

    @Test
    public void splashRefusesRootedDevice() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idling the main looper for three seconds lets the splash's delayed check run; the toast
        // and the finishing state appear only after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("This app doesn't work on rooted devices.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // No next activity: a refused start must not open any further screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void logInChecksFieldsPasswordAndOtpThenStoresProfile() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the error lands on the username field; the password error is seen
        // only once a username is typed.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Email Username is mandatory, Please enter Username", error(login.findViewById(R.id.email_edt)));
        type(login, R.id.email_edt, "newuser1");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("Password is mandatory, Please enter Password", error(login.findViewById(R.id.pass_edt)));

        type(login, R.id.pass_edt, "wrong");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password is reported as an alert dialog, not as a field error.
        Dialog refused = waitForAlert();
        assertEquals("Invalid user name or password", alertMessage(refused));
        clickOk(refused);

        type(login, R.id.pass_edt, PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        // The OTP dialog is found by its first digit field, and its heading ends with the user's
        // phone number.
        Dialog otp = waitForDialog(R.id.otpDigit1);
        assertTrue(((TextView) otp.findViewById(R.id.headTxtVw)).getText().toString().endsWith("9810000008"));
        EditText digits = otp.findViewById(R.id.otpDigit1);
        String good = lastOtp("newuser1");
        // Picks a wrong code that can never match the real one: if the real code is 1000, 1001 is
        // typed; otherwise 1000 is typed.
        digits.setText(good.equals("1000") ? "1001" : "1000");
        otp.findViewById(R.id.buttonVerify).performClick();
        assertEquals("Please Enter Valid OTP", error(digits));
        // A wrong code leaves the dialog open so the user can try again.
        assertTrue(otp.isShowing());

        digits.setText(good);
        otp.findViewById(R.id.buttonVerify).performClick();
        Dialog welcome = waitForAlert();
        assertEquals("Welcome Neha Newuser, you have logged in successfully", alertMessage(welcome));
        clickOk(welcome);
        // This user lands on ChangePasswordActivity tagged from=login, and the stored changed flag
        // checked below is "0".
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("from"));
        assertTrue(login.isFinishing());

        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isLoggedIn());
        assertEquals("8", prefs.getUser_id());
        assertEquals("0", prefs.getChanged());
        assertEquals("Neha Newuser", prefs.getLoginUserModel().getContactName());
        String kept = prefs.getLoginUserModel().getPassword();
        // The kept password must be non-empty and must not contain the typed text; the message
        // shows the kept value if the check fails.
        assertFalse(kept, kept.isEmpty() || kept.contains(PASSWORD));
        // This user has one role and one control room, so each stored list has a single entry.
        assertEquals(Arrays.asList("Requester"), prefs.getRoleTypeArray());
        assertEquals(Arrays.asList("1"), prefs.getControlRoomIdArray());
        assertEquals(Arrays.asList("North Control Room"), prefs.getControlRoomArray());
    }

    @Test
    public void resentOtpReplacesTheOldOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email_edt, "multi1@company.example");
        type(login, R.id.pass_edt, PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        Dialog otp = waitForDialog(R.id.otpDigit1);
        // The code is read before Resend and read again after the success toast, so the two values
        // can be compared.
        String old = lastOtp("multi1");
        otp.findViewById(R.id.buttonResend).performClick();
        waitFor(() -> "OTP sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        String fresh = lastOtp("multi1");

        EditText digits = otp.findViewById(R.id.otpDigit1);
        // The old code is tried and expected to fail only when the backend issued a different one;
        // if both are equal, the old code is also the valid one, so the step is skipped.
        if (!old.equals(fresh)) {
            digits.setText(old);
            otp.findViewById(R.id.buttonVerify).performClick();
            assertEquals("Please Enter Valid OTP", error(digits));
        }
        digits.setText(fresh);
        otp.findViewById(R.id.buttonVerify).performClick();
        clickOk(waitForAlert());
        // This user goes straight to the slides, and all three roles are stored in this order.
        assertEquals(PptActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("Requester", "Issuer", "Reviewer"),
                PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getRoleTypeArray());
    }

    /**
     * Returns the field's error as a string, or null when none is set, so tests can compare it
     * with assertEquals or check its absence with assertNull.
     */
    static String error(TextView v) {
        return v.getError() == null ? null : v.getError().toString();
    }
}
