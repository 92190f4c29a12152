/*
 * Tests the forgot-password and change-password screens against the backend. The forgot flow reads
 * the mailed password from the backend's outbox and logs in with it, which leads to a forced
 * change. Change attempts go through change(), which fills the three fields and submits. A first
 * change after log-in leads to the slides and sets changed to "1". A change started from the
 * dashboard drawer logs the user out and returns to login, after which the new password works.
 */
package com.solrenex.account;

import static com.solrenex.account.LoginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.ChangePasswordActivity;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.ForgotPwdActivity;
import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.PptActivity;
import com.solrenex.mUtils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Forgot password, change password (first log-in and from the drawer). */
public class PasswordTest extends AppTest {

    /**
     * Scans every mailed line and keeps the last match, so after several resets the newest
     * password wins; returns null if nothing matches. Pattern.quote stops characters such as dots
     * in the user name from acting as wildcards. For example, a line "Password for requester1:
     * Ab12" gives "Ab12".
     */
    private String mailedPassword(String user) {
        Pattern p = Pattern.compile("Password for " + Pattern.quote(user) + ": (\\S+)");
        String found = null;
        for (String line : backend.outbox()) {
            Matcher m = p.matcher(line);
            if (m.find()) found = m.group(1);
        }
        return found;
    }

    /**
     * Fills current, new and confirm, then presses submit; the field error after each call shows
     * which rule the input broke.
     */
    private static void change(Activity a, String current, String fresh, String confirm) {
        type(a, R.id.current_pass, current);
        type(a, R.id.new_pass, fresh);
        type(a, R.id.confirm_new_pass, confirm);
        a.findViewById(R.id.submit).performClick();
    }

    @Test
    public void forgottenPasswordIsMailedAndMustBeChanged() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_pass_txt).performClick();
        ForgotPwdActivity forgot = next(login, ForgotPwdActivity.class);
        // An address without "@" fails the local format check and gives a field error, not an
        // alert.
        type(forgot, R.id.email_edt, "requester1.company.example");
        forgot.findViewById(R.id.send).performClick();
        assertEquals("A Valid Email ID is mandatory, Please enter Email ID.", error(forgot.findViewById(R.id.email_edt)));

        type(forgot, R.id.email_edt, "nobody@company.example");
        forgot.findViewById(R.id.send).performClick();
        // An unknown address gets an alert, and the screen stays open for another try.
        Dialog unknown = waitForAlert();
        assertEquals("No user is registered with the e-mail id nobody@company.example", alertMessage(unknown));
        clickOk(unknown);
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.email_edt, "requester1@company.example");
        forgot.findViewById(R.id.send).performClick();
        // Returning null makes waitFor poll again, so the earlier unknown-user alert is skipped
        // until the new alert appears.
        Dialog sent = waitFor(() -> {
            Dialog d = waitForAlert();
            return d != unknown ? d : null;
        });
        assertEquals("A new password has been sent to requester1@company.example. Change it after logging in.", alertMessage(sent));
        clickOk(sent);
        assertTrue(forgot.isFinishing());

        // Logging in with the mailed password leads to ChangePasswordActivity, so the user must
        // change it.
        Intent after = logIn("requester1", mailedPassword("requester1"));
        assertEquals(ChangePasswordActivity.class.getName(), after.getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksItsFields() {
        Intent first = logIn("newuser1");
        ChangePasswordActivity cp = Robolectric.buildActivity(ChangePasswordActivity.class, first).setup().get();
        change(cp, "", "", "");
        assertEquals("Enter current password.", error(cp.findViewById(R.id.current_pass)));
        // "abc" has three characters, below the minimum, so it is refused even though the current
        // password is right.
        change(cp, PASSWORD, "abc", "abc");
        assertEquals("New password length should be more than 4.", error(cp.findViewById(R.id.new_pass)));
        // The current password is checked against the real one only after the fields pass their
        // local checks.
        change(cp, "Wrong@123", "New@1234", "New@1234");
        assertEquals("Entered current password does not match with your actual current password.", error(cp.findViewById(R.id.current_pass)));
        change(cp, PASSWORD, PASSWORD, PASSWORD);
        assertEquals("New password should not be same as current password.", error(cp.findViewById(R.id.new_pass)));
        change(cp, PASSWORD, "New@1234", "New@12345");
        assertEquals("Confirm new password does not match with new password.", error(cp.findViewById(R.id.confirm_new_pass)));
        // None of the rejected attempts starts a screen or sets the changed flag.
        assertNull(shadowOf(cp).getNextStartedActivity());
        assertEquals("0", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getChanged());
    }

    @Test
    public void firstLogInChangeLeadsToSlidesAndALaterChangeFromTheDrawerLogsOut() {
        ChangePasswordActivity cp = Robolectric.buildActivity(ChangePasswordActivity.class, logIn("newuser1")).setup().get();
        // Success shows a toast, moves on to the slides and sets changed to "1".
        change(cp, PASSWORD, "New@1234", "New@1234");
        waitFor(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        next(cp, PptActivity.class);
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("1", prefs.getChanged());

        // still logged in; on to the dashboard with a role, then the drawer's change password
        prefs.setRoleType("Requester");
        prefs.setControlRoom("North Control Room");
        prefs.setControlRoomId("1");
        // Clears the earlier success toast so the next wait cannot be met by it.
        ShadowToast.reset();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        dash.findViewById(R.id.change_pass_layout).performClick();
        ChangePasswordActivity again = next(dash, ChangePasswordActivity.class);
        // The from=dashboard extra selects the path that logs out after a successful change.
        assertEquals("dashboard", again.getIntent().getStringExtra("from"));
        change(again, "New@1234", "Next#56&78", "Next#56&78");
        // No error on the current field shows that New@1234 was accepted as the current password.
        assertNull(error(again.findViewById(R.id.current_pass)));
        waitFor(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        next(again, LoginActivity.class);
        assertTrue(again.isFinishing());
        // Logging out clears the session and resets the stored user id to an empty string.
        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getUser_id());

        // The new password works, and the user goes to the slides rather than to change password.
        assertEquals(PptActivity.class.getName(), logIn("newuser1", "Next#56&78").getComponent().getClassName());
    }
}
