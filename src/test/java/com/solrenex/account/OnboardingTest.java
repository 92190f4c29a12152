/*
 * Follows the path after log-in: the ten-page slides, the role and control-room screen, the user
 * manual and the dashboard. Each screen is taken from the one before through next(), which returns
 * the activity that the previous screen started. Choices pass between screens through
 * PreferenceUtil and through SelectRoleActivity's static selection fields. The second test
 * overwrites those static fields by hand before going on.
 */
package com.solrenex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solrenex.AppTest;
import com.solrenex.R;
import com.solrenex.mActivities.DashActivity;
import com.solrenex.mActivities.PptActivity;
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mActivities.UserManualActivity;
import com.solrenex.mUtils.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Slides, role and control room, user manual. */
public class OnboardingTest extends AppTest {

    @Test
    public void slidesLeadToRoleSelectionOrToTheDashboard() {
        PptActivity ppt = Robolectric.buildActivity(PptActivity.class, logIn("requester1")).setup().get();
        ViewPager pager = ppt.findViewById(R.id.viewPager);
        View left = ppt.findViewById(R.id.leftImgVw), right = ppt.findViewById(R.id.rightImgVw);
        // The pager has ten pages and one dot per page, and the left arrow is hidden on the first
        // page.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(10, ((LinearLayout) ppt.findViewById(R.id.SliderDots)).getChildCount());
        assertEquals(View.GONE, left.getVisibility());
        // Nine taps move from page 0 to page 9, the last one, where the right arrow is hidden.
        for (int i = 1; i <= 9; i++) right.performClick();
        assertEquals(9, pager.getCurrentItem());
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertEquals(8, pager.getCurrentItem());
        assertEquals(View.VISIBLE, right.getVisibility());
        // Back on the last page, no screen starts at once; role selection opens only after the
        // looper has idled for ten seconds.
        right.performClick();
        assertNull(shadowOf(ppt).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        next(ppt, SelectRoleActivity.class);

        // with a role stored, skip goes to the dashboard
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setRoleType("Requester");
        // Built without a log-in intent, so it relies on the session and the role already stored
        // in preferences.
        PptActivity again = Robolectric.buildActivity(PptActivity.class).setup().get();
        again.findViewById(R.id.skip).performClick();
        assertEquals(DashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // back on the last page leaves the slides; the delayed move on doesn't follow
        PptActivity gone = Robolectric.buildActivity(PptActivity.class).setup().get();
        // Nine taps reach the last page again, which sets up the delayed move on that the check
        // below expects back to drop.
        for (int i = 1; i <= 9; i++) gone.findViewById(R.id.rightImgVw).performClick();
        gone.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(gone.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void roleAndControlRoomAreStoredThenTheManualLeadsToTheDashboard() {
        // This user has three roles and no stored role, so skip opens role selection.
        PptActivity ppt = Robolectric.buildActivity(PptActivity.class, logIn("multi1")).setup().get();
        ppt.findViewById(R.id.skip).performClick();
        SelectRoleActivity select = next(ppt, SelectRoleActivity.class);
        GridView grid = select.findViewById(R.id.grid_layout);
        assertEquals(3, grid.getAdapter().getCount());
        // Grid position 1 holds Issuer, the second of the user's three roles.
        assertEquals("Issuer", ((TextView) grid.getChildAt(1).findViewById(R.id.text_front)).getText().toString());

        // Next with nothing picked only shows a toast; the role is checked before the control
        // room.
        select.findViewById(R.id.next).performClick();
        assertEquals("Please select your role.", ShadowToast.getTextOfLatestToast());
        // Position 1 picks Issuer; idling the looper lets the card turn, so its back layout
        // becomes visible.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.layout_back).getVisibility());
        select.findViewById(R.id.next).performClick();
        assertEquals("Please select control room.", ShadowToast.getTextOfLatestToast());

        select.findViewById(R.id.layout_control_room).performClick();
        // The room dialog lists the user's single room; tapping its row closes the dialog and
        // writes the room name on the screen.
        Dialog rooms = waitForDialog(R.id.recyclerView);
        RecyclerView list = rooms.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(!rooms.isShowing());
        assertEquals("North Control Room", ((TextView) select.findViewById(R.id.textView24)).getText().toString());

        // Next now saves the role, room name and room id to preferences and finishes the role
        // screen.
        select.findViewById(R.id.next).performClick();
        PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("Issuer", prefs.getRoleType());
        assertEquals("North Control Room", prefs.getControlRoom());
        assertEquals("1", prefs.getControlRoomId());
        assertTrue(select.isFinishing());

        UserManualActivity manual = next(select, UserManualActivity.class);
        manual.findViewById(R.id.next).performClick();
        assertTrue(manual.isFinishing());

        // after a restart, a role changed from the dashboard keeps the stored room without a new pick
        SelectRoleActivity.selected_role = SelectRoleActivity.selected_control_room = "start";
        SelectRoleActivity.selected_control_room_id = "";
        DashActivity dash = next(manual, DashActivity.class);
        // This dashboard view opens role selection again.
        dash.findViewById(R.id.constraintLayout2).performClick();
        select = next(dash, SelectRoleActivity.class);
        grid = select.findViewById(R.id.grid_layout);
        // Picks Reviewer at position 2 and presses next without opening the room dialog; the
        // stored room id stays "1".
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        select.findViewById(R.id.next).performClick();
        assertEquals("Reviewer", prefs.getRoleType());
        assertEquals("1", prefs.getControlRoomId());
    }
}
