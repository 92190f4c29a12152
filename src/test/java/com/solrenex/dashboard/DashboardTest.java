/*
 * Checks the dashboard screen for each role. It covers the tiles and their counts in order,
 * refreshing, the intent a tile starts, the drawer's entries, the exit and log-out confirmations,
 * and sharing the log file through the FileProvider. A user is entered first with enterAs.
 * dashboard() then builds the activity and waits until its tile list has rows, so every check
 * reads a filled list. tiles() reads the rows into an ordered map compared against expected label
 * lists, while tapTile and click return the next intent the activity started.
 */
package com.solrenex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.solrenex.PermitTest;
import com.solrenex.R;
import com.solrenex.mActivities.ChangePasswordActivity;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.FaqActivity;
import com.solrenex.mActivities.InsertPhysicalActivity;
import com.solrenex.mActivities.LoginActivity;
import com.solrenex.mActivities.PermitListingActivity;
import com.solrenex.mActivities.ProfileActivity;
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mActivities.UserManualActivity;
import com.solrenex.mUtils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DashboardTest extends PermitTest {

    /**
     * Building with setup runs the activity through its start-up; the wait covers the tile list,
     * which is filled later.
     */
    private static DashActivity dashboard() {
        DashActivity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
        waitFor(() -> !tiles(dash).isEmpty());
        return dash;
    }

    /** Tile label -> count, in the order shown. */
    private static Map<String, String> tiles(DashActivity dash) {
        // A LinkedHashMap keeps the shown order; if a label appeared twice, only its last count
        // would be kept.
        Map<String, String> out = new LinkedHashMap<>();
        for (View tile : rows(dash.findViewById(R.id.dashRecVw))) out.put(text(tile, R.id.text), text(tile, R.id.count));
        return out;
    }

    private static Intent tapTile(DashActivity dash, String label) {
        for (View tile : rows(dash.findViewById(R.id.dashRecVw))) {
            // Every tile with the label is clicked on its front layout. The returned intent is
            // null if none matched or the click started nothing.
            if (text(tile, R.id.text).equals(label)) tile.findViewById(R.id.layout_front).performClick();
        }
        return shadowOf(dash).getNextStartedActivity();
    }

    private static Intent click(DashActivity dash, int id) {
        dash.findViewById(id).performClick();
        // Idling before reading the started activity means that click handlers which post their
        // work are still seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dash).getNextStartedActivity();
    }

    /** An issuer's tiles with their counts; refresh asks again; a tile opens its list. */
    @Test
    public void tilesWithCountsRefreshAndOpenTheirList() throws Exception {
        enterAs("issuer1", "Issuer");
        DashActivity dash = dashboard();
        Map<String, String> tiles = tiles(dash);
        // List.copyOf turns the key set into a list, so the comparison checks order as well as
        // membership.
        assertEquals(List.of("New Request", "Approved", "Rejected", "Suspended", "Approved Revoked", "Pending Revoked",
                "Pending With Reviewer", "Rejected By Reviewer", "Approved By Reviewer", "Work in Progress", "Closer Request",
                "Completion Review By Reviewer", "Closed", "Extension Request", "Officer Approval", "Physical Permit",
                "Insert Physical Permit"), List.copyOf(tiles.keySet()));
        assertEquals("1", tiles.get("Approved Revoked"));
        assertEquals("1", tiles.get("Pending Revoked"));
        assertEquals("1", tiles.get("Pending With Reviewer"));
        assertEquals("0", tiles.get("Physical Permit"));
        // The new-request button is hidden for an issuer.
        assertEquals(View.GONE, dash.findViewById(R.id.new_request).getVisibility());

        // The paper permit added on the backend is not counted until refresh asks again, so the
        // count moves from 0 to 1 only after the click.
        paperPermit("PP-1", "2", jpegBase64(20, 20));
        dash.findViewById(R.id.refresh).performClick();
        waitFor(() -> "1".equals(tiles(dash).get("Physical Permit")));

        Intent list = tapTile(dash, "Approved Revoked");
        assertEquals(PermitListingActivity.class.getName(), list.getComponent().getClassName());
        // A tile passes its label as the selected status. Physical Permit is the exception and
        // passes PhysicalPermit without the space, while Insert Physical Permit opens the insert
        // screen instead of the list.
        assertEquals("Approved Revoked", list.getStringExtra("selected_status"));
        assertEquals("PhysicalPermit", tapTile(dash, "Physical Permit").getStringExtra("selected_status"));
        assertEquals(InsertPhysicalActivity.class.getName(), tapTile(dash, "Insert Physical Permit").getComponent().getClassName());
    }

    /** Each role has its own set of tiles; only a requester gets the new-request button. */
    @Test
    public void tileSetsFollowTheRole() {
        // enterAs switches the logged-in user and role, and each list below is read from a freshly
        // built dashboard.
        enterAs("requester1", "Requester");
        DashActivity dash = dashboard();
        assertEquals(List.of("New Request", "Approved", "Rejected", "Suspended", "Approved Revoked", "Pending Revoked",
                "Work in Progress", "Closer Request", "Closed", "Extension Request"), List.copyOf(tiles(dash).keySet()));
        assertEquals("1", tiles(dash).get("Approved Revoked"));
        // Only the requester sees the new-request button.
        assertEquals(View.VISIBLE, dash.findViewById(R.id.new_request).getVisibility());

        enterAs("reviewer1", "Reviewer");
        assertEquals(List.of("New Request", "Approved", "Rejected", "Suspended", "Approved Revoked", "Pending Revoked",
                "Rejected By Reviewer", "Approved By Reviewer", "Work in Progress", "Closer Request", "Closed",
                "Extension Request", "Physical Permit", "Insert Physical Permit"), List.copyOf(tiles(dashboard()).keySet()));

        enterAs("officer1", "Officer");
        assertEquals(List.of("New Request", "Approved", "Rejected", "Suspended", "Approved Revoked", "Pending Revoked",
                "Pending With Reviewer", "Rejected By Reviewer", "Approved By Reviewer", "Work in Progress", "Closer Request",
                "Completion Review By Reviewer", "Closed", "Officer Approval", "Physical Permit", "Extension Request"),
                List.copyOf(tiles(dashboard()).keySet()));
    }

    /** The drawer's screens and change role; Back asks before leaving; log out asks, then clears the session. */
    @Test
    public void drawerBackAndLogOut() {
        enterAs("requester1", "Requester");
        DashActivity dash = dashboard();
        DrawerLayout drawer = dash.findViewById(R.id.drawerLayout);
        dash.findViewById(R.id.menu).performClick();
        // Opening the drawer is animated, so the looper is advanced 20 ms at a time and
        // computeScroll drives the slide. This runs for at most 50 steps, one second in all, until
        // the drawer reports open.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.START); i++) {   // the slide runs on draw passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(ProfileActivity.class.getName(), click(dash, R.id.profile_layout).getComponent().getClassName());
        assertEquals(FaqActivity.class.getName(), click(dash, R.id.faq_layout).getComponent().getClassName());
        Intent change = click(dash, R.id.change_pass_layout);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The change-password screen is told that it was opened from the dashboard.
        assertEquals("dashboard", change.getStringExtra("from"));
        assertEquals(UserManualActivity.class.getName(), click(dash, R.id.user_manual_layout).getComponent().getClassName());
        // The role-change entry opens the role selection screen.
        assertEquals(SelectRoleActivity.class.getName(), click(dash, R.id.constraintLayout2).getComponent().getClassName());

        dash.onBackPressed();
        Dialog exit = waitForAlert();
        assertEquals("Do you want Exit?", alertMessage(exit));
        ((android.app.AlertDialog) exit).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dash.isFinishing());
        dash.onBackPressed();
        clickOk(waitForAlert());
        assertTrue(dash.isFinishing());

        // A new dashboard is built for the log-out check because the first one is finishing.
        DashActivity again = dashboard();
        again.findViewById(R.id.logout_layout).performClick();
        Dialog logout = waitForAlert();
        assertEquals("Do you want to Log Out?", alertMessage(logout));
        clickOk(logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        // Log-out clears the login flag and the role type, and resets the static selected role to
        // start.
        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getRoleType());
        assertEquals("start", SelectRoleActivity.selected_role);
    }

    /** The drawer mails this month's log file, the one the app writes, through the FileProvider. */
    @Test
    public void mailsTheMonthsLog() throws Exception {
        // The provider's entry is looked up by its authority, so the FileProvider is created with
        // its path metadata and the content URI below can be resolved.
        ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.solrenex.provider", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(info);   // as the system creates it with the app
        enterAs("issuer1", "Issuer");
        // Opening a list first makes the app write a request line into this month's log.
        list("Approved Revoked");   // the list screen logs its request
        DashActivity dash = dashboard();
        // The log entry starts a chooser that wraps the send intent.
        Intent chooser = click(dash, R.id.loglayout);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read-grant flag lets whichever app receives the intent open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String name = logName();
        // The file under the app's external files directory is exposed under the provider's
        // external_files path.
        assertEquals("content://com.solrenex.provider/external_files/" + name, log.toString());
        File file = new File(dash.getExternalFilesDir(null), name);
        // Querying the URI through the provider gives its display name and size, which must match
        // the file on disk.
        try (Cursor c = dash.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file holds the request the list screen logged.
        assertTrue(text, text.contains("request at permitlisting(method 10)"));
    }
}
