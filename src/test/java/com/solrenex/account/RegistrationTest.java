/*
 * Drives the new-user registration screen end to end under Robolectric. It opens the screen from
 * the login screen's sign-up link, fills its drop-downs, multi-choice spinners, date pickers and
 * text fields as a user would, submits, and then logs in with the password found in the backend's
 * outbox. The helpers share the registration activity and the main looper, which they idle after
 * taps so posted listeners run before the next step. Lists that arrive asynchronously are awaited
 * before use, so the form must be filled in the order it loads its lists. Other tests check a
 * quick change of work types and the mandatory-field errors.
 */
package com.solrenex.account;

import static com.solrenex.account.LoginTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.ChangePasswordActivity;
import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.NewUserRegistrationActivity;
import com.solrenex.mUtils.PreferenceUtil;
import com.solrenex.mViews.MultiSelectionSpinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Register a new user (Employee or Outsourced), then log in with the mailed password. */
public class RegistrationTest extends AppTest {

    /**
     * Starts from the login screen so the registration screen is reached the way a user reaches
     * it. The screen is returned only once the department, designation and work-type drop-downs
     * have adapters, because pick cannot work on a drop-down whose list has not yet arrived.
     */
    private NewUserRegistrationActivity openRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup_txt).performClick();
        NewUserRegistrationActivity reg = next(login, NewUserRegistrationActivity.class);
        waitFor(() -> ((AutoCompleteTextView) reg.findViewById(R.id.department)).getAdapter() != null
                && ((AutoCompleteTextView) reg.findViewById(R.id.designation)).getAdapter() != null
                && ((AutoCompleteTextView) reg.findViewById(R.id.work_type)).getAdapter() != null);
        return reg;
    }

    /** Picks an entry of a drop-down as a tap on the shown list does. */
    private static void pick(NewUserRegistrationActivity reg, int id, String entry) {
        AutoCompleteTextView v = reg.findViewById(id);
        // The adapter is awaited rather than read once, so a list still loading does not leave the
        // loop below with zero entries.
        ListAdapter a = waitFor(v::getAdapter);
        // Showing the list and idling the looper first means the selection below is made in a
        // popup that is really shown, as a tap would be.
        v.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v.isPopupShowing());
        // Entries are compared by their string form, so an adapter holding objects matches on what
        // toString gives; the first match wins.
        for (int i = 0; i < a.getCount(); i++) {
            if (entry.equals(String.valueOf(a.getItem(i)))) {
                v.setListSelection(i);
                // performCompletion copies the selected entry into the field and fires the
                // item-click listener the screen reacts to; idling then runs anything that
                // listener posted.
                v.performCompletion();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(entry, v.getText().toString());
                return;
            }
        }
        // Reached only when no entry matched, so a misspelled or unloaded entry fails with its
        // name.
        throw new AssertionError(entry + " is not offered");
    }

    /** Ticks entries in a multi-choice spinner's dialog, then OK. */
    private static void tick(NewUserRegistrationActivity reg, int id, String... entries) {
        // The click opens the spinner's choice dialog, which is then taken as the latest dialog
        // shown.
        reg.findViewById(id).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        for (String e : entries) {
            int i = 0;
            while (!e.equals(String.valueOf(a.getItem(i)))) i++;
            // Clicking an entry toggles its tick, so naming an entry twice leaves it unticked.
            shadowOf(d).clickOnItem(i);
        }
        // The positive button commits the ticks; idling lets the spinner's selection listener, and
        // any request it starts, run.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets a date field to yearsAhead years from today, keeping today's month and day, through the
     * date picker its click opens.
     */
    private static void date(NewUserRegistrationActivity reg, int id, int yearsAhead) {
        reg.findViewById(id).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        d.updateDate(c.get(Calendar.YEAR) + yearsAhead, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        clickOk(d);
    }

    /** The fields both kinds of user fill in, after the employee type. */
    private static void fillCommon(NewUserRegistrationActivity reg, String email) {
        type(reg, R.id.name, "Sonia Sharma");
        type(reg, R.id.fathername, "Raj Sharma");
        type(reg, R.id.address, "House 5, Sector 9");
        pick(reg, R.id.designation, "Technician");
        pick(reg, R.id.work_type, "PNG Pipeline Laying");
        // The station list arrives only after a work type is picked, so it is awaited before the
        // work-type spinner is ticked, which in turn loads the control rooms.
        waitFor(() -> ((AutoCompleteTextView) reg.findViewById(R.id.cngstation)).getAdapter() != null);
        tick(reg, R.id.spinner_worktype, "PNG Pipeline Laying");
        // Control rooms are ticked only once the spinner has entries and the loading view is
        // hidden, so the tick lands on the loaded list rather than an empty one.
        waitFor(() -> ((MultiSelectionSpinner) reg.findViewById(R.id.control_room)).getAdapter().getCount() > 0
                && !reg.findViewById(R.id.loadingView).isShown());
        tick(reg, R.id.control_room, "North Control Room");
        pick(reg, R.id.department, "Health & Environment");
        pick(reg, R.id.cngstation, "Ring Road CNG Station");
        tick(reg, R.id.roletypespinner, "Requester");
        type(reg, R.id.email, email);
        type(reg, R.id.mobileno, "9810000099");
        pick(reg, R.id.blood_group, "O positive");
    }

    private String mailedPassword(String user) {
        // All outbox messages are joined by newlines and searched for the line naming this user.
        // The user name is quoted so characters such as '.' or '@' match literally, and the
        // password is the run of non-space characters after the colon.
        Matcher m = Pattern.compile("Password for " + Pattern.quote(user) + ": (\\S+)").matcher(String.join("\n", backend.outbox()));
        assertTrue(m.find());
        return m.group(1);
    }

    private void submitAndLogIn(NewUserRegistrationActivity reg, String user, String email) {
        reg.findViewById(R.id.login_btn).performClick();
        // The latest dialog is polled until it is a showing alert whose message starts with the
        // success text; any other dialog, such as a spinner's, yields null and keeps the wait
        // going.
        Dialog done = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && alertMessage(d).startsWith("Registration successful") ? d : null;
        });
        assertEquals("Registration successful. Your password has been sent to " + email, alertMessage(done));
        clickOk(done);
        // Confirming the success alert finishes the registration screen.
        assertTrue(reg.isFinishing());

        // The first login with the mailed password leads to the password-change screen; the
        // department ID stored after login is checked too.
        Intent next = logIn(user, mailedPassword(user));
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getDepartmentID());
    }

    @Test
    public void outsourcedUserRegistersWithStcCardThenLogsIn() throws Exception {
        NewUserRegistrationActivity reg = openRegistration();
        // Choosing Outsourced reveals the vendor-type field, which is filled before the common
        // fields.
        pick(reg, R.id.employeetype, "Outsourced");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.vendortypetext).getVisibility());
        pick(reg, R.id.vendortype, "Metro Gas Contractors");
        fillCommon(reg, "sonia@vendor.example");
        type(reg, R.id.stc_number, "STC3001");
        // For an outsourced user the user-name field follows the STC number typed.
        assertEquals("STC3001", ((TextView) reg.findViewById(R.id.username)).getText().toString());

        // the STC card from the camera
        phoneWithCamera(Manifest.permission.CAMERA);
        reg.findViewById(R.id.upload_img).performClick();
        // The first item of the upload choice dialog is chosen, and answerCamera then hands the
        // captured image back to the screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answerCamera(reg);

        // The STC card runs from today to the same day one year later.
        date(reg, R.id.stc_start_date, 0);
        date(reg, R.id.stc_end_date, 1);
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1: month index 2 prints as 03. The day comes
        // first, then the month and the year.
        assertEquals(String.format("%02d/%02d/%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) + 1),
                ((TextView) reg.findViewById(R.id.stc_end_date)).getText().toString());

        submitAndLogIn(reg, "STC3001", "sonia@vendor.example");
        // After login the stored parent is the vendor picked above.
        assertEquals("Metro Gas Contractors", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getParent());

        // the card image was sent, scaled to fit 612 x 816 with its sides in proportion (900 x 1000)
        JSONObject card = call("method", "6", "stcno", "STC3001");
        // The stored card is fetched by its STC number, and its image is downloaded and decoded so
        // its size can be checked.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(get(card.getString("StcImage"))));
        assertEquals(612, img.getWidth());
        // A 900 x 1000 capture fits 612 x 816 by the smaller of 612/900 = 0.68 and 816/1000 =
        // 0.816, so both sides scale by 0.68, giving 612 x 680.
        assertEquals(680, img.getHeight());
    }

    @Test
    public void employeeRegistersWithEmailAsUserNameAndNoStcCard() {
        NewUserRegistrationActivity reg = openRegistration();
        pick(reg, R.id.employeetype, "Employee");
        // Choosing Employee keeps the vendor-type field hidden, and no STC card is asked for.
        assertEquals(View.GONE, reg.findViewById(R.id.vendortypetext).getVisibility());
        fillCommon(reg, "sonia@company.example");
        // For an employee the user-name field follows the email, which then serves as the login
        // name.
        assertEquals("sonia@company.example", ((TextView) reg.findViewById(R.id.username)).getText().toString());
        submitAndLogIn(reg, "sonia@company.example", "sonia@company.example");
        // An employee's stored parent is a fixed value rather than a picked vendor.
        assertEquals("IGL", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).getParent());
    }

    @Test
    public void workTypesChangedQuicklyOfferEachRoomOnce() {
        NewUserRegistrationActivity reg = openRegistration();
        // Steel (North and South), Steel and Civil, then Civil alone (North): three answers on their way at once
        tick(reg, R.id.spinner_worktype, "Steel Pipeline Maintenance", "Civil Works", "Steel Pipeline Maintenance");
        // Ticking Steel, Civil, then Steel again toggles Steel off, leaving Civil. A fixed two
        // seconds of wall-clock time is waited because no single condition marks the last room
        // answer arriving.
        long answeredBy = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > answeredBy);
        reg.findViewById(R.id.control_room).performClick();
        ListAdapter rooms = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> offered = new ArrayList<>();
        // Each offered room's label is collected in order so that duplicates stay visible.
        for (int i = 0; i < rooms.getCount(); i++) offered.add(String.valueOf(rooms.getItem(i)));
        assertTrue(offered.toString(), offered.contains("North Control Room"));
        // A set of the labels as large as the list means no room is offered twice, however the
        // three answers interleaved.
        assertEquals(offered.toString(), new HashSet<>(offered).size(), offered.size());
    }

    @Test
    public void missingFieldIsMarkedAndNothingIsSent() {
        NewUserRegistrationActivity reg = openRegistration();
        // Submitting an empty form marks the first mandatory field, the name.
        reg.findViewById(R.id.login_btn).performClick();
        assertEquals("Name is mandatory, please enter Name and retry", error(reg.findViewById(R.id.name)));
        type(reg, R.id.name, "Sonia Sharma");
        type(reg, R.id.fathername, "Raj Sharma");
        type(reg, R.id.address, "House 5, Sector 9");
        pick(reg, R.id.employeetype, "Outsourced");
        // The vendor list is awaited so that the second submit tests an empty vendor type rather
        // than a list still loading.
        waitFor(() -> ((AutoCompleteTextView) reg.findViewById(R.id.vendortype)).getAdapter() != null);
        reg.findViewById(R.id.login_btn).performClick();
        assertEquals("Vendor Type is mandatory, please enter Vendor Type and retry", error(reg.findViewById(R.id.vendortype)));
        // Only the first missing field carries an error; the employee type is filled and so has
        // none.
        assertNull(error(reg.findViewById(R.id.employeetype)));
        // Idling lets any posted work finish before checking that the screen stayed open and that
        // no password mail was produced.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reg.isFinishing());
        assertFalse(String.join("\n", backend.outbox()).contains("Password for"));
    }
}
