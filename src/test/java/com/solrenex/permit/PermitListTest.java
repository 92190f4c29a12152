/*
 * Tests PermitListingActivity's lists as opened by list(...). It checks which permit IDs a list
 * shows, how the spinner filter and the search box narrow them, and what intent a tapped row
 * starts. Permits are created over HTTP before enterAs and list, so the fetched list already holds
 * them. choose sets the spinner and idles the main looper before its results are awaited. sorted
 * lets ID lists be compared whatever order the screen uses.
 */
package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.solrenex.R;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PermitListingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class PermitListTest extends PermitSteps {

    /**
     * Reads every adapter entry as a String, in adapter order, so the spinner's choices compare as
     * a plain list.
     */
    private static List<String> options(Spinner s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) out.add(String.valueOf(s.getAdapter().getItem(i)));
        return out;
    }

    /**
     * option must be one of the spinner's entries, since its index in options(s) is the position
     * selected.
     */
    private static void choose(PermitListingActivity list, String option) {
        Spinner s = list.findViewById(R.id.spinner_filter);
        s.setSelection(options(s).indexOf(option), false);
        // Idling the main looper runs the selection's listener before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorts a copy in natural String order, leaving the argument untouched, so two ID lists match
     * whatever order the screen shows.
     */
    private static List<String> sorted(List<String> ids) {
        List<String> out = new ArrayList<>(ids);
        out.sort(null);
        return out;
    }

    /** An issuer's new requests, narrowed by type, by fresh or re-submitted, and by a search; a tap opens one. */
    @Test
    public void issuersNewRequestsFilterSearchAndOpen() throws Exception {
        String hot = newPermit("Hot"), cold = newPermit("Cold"), again = newPermit("Hot");
        // Method 8 on again with new Comments re-submits it, which puts it under Reinitiated while
        // hot and cold stay under Fresh.
        call("method", "8", "userid", "1", "RoleType", "Requester", "PermitID", again, "Comments", "Checked the valve again");
        enterAs("issuer1", "Issuer");
        PermitListingActivity list = list("New Request");
        assertEquals(sorted(List.of(hot, cold, again)), sorted(ids(list)));
        assertEquals(List.of("None", "Hot", "Cold", "Fresh", "Reinitiated"), options(list.findViewById(R.id.spinner_filter)));

        choose(list, "Hot");
        waitFor(() -> sorted(ids(list)).equals(sorted(List.of(hot, again))));
        choose(list, "Fresh");
        waitFor(() -> sorted(ids(list)).equals(sorted(List.of(hot, cold))));
        choose(list, "Reinitiated");
        waitFor(() -> ids(list).equals(List.of(again)));

        // Searching for cold's ID leaves only its row, and tapping it starts the detail intent
        // with its ID and Pending status.
        type(list, R.id.edt_filter, cold);
        list.findViewById(R.id.img_search).performClick();
        assertEquals(List.of(cold), ids(list));
        Intent open = tapRow(list, cold);
        assertEquals(DetailPermitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(cold, open.getStringExtra("permit_id"));
        assertEquals("Pending", open.getStringExtra("permit_status"));
    }

    /** After a search is cleared the full list shows, and a tap opens the row tapped there, whatever the filter was. */
    @Test
    public void aTapAfterAClearedSearchOpensTheRowShown() throws Exception {
        // Three new requests, two of them Hot. The Hot filter leaves two, the search leaves hot2,
        // and clearing the text shows all three again.
        String hot = newPermit("Hot"), cold = newPermit("Cold"), hot2 = newPermit("Hot");
        enterAs("issuer1", "Issuer");
        PermitListingActivity list = list("New Request");
        choose(list, "Hot");
        waitFor(() -> ids(list).size() == 2);
        type(list, R.id.edt_filter, hot2);
        list.findViewById(R.id.img_search).performClick();
        assertEquals(List.of(hot2), ids(list));
        // Empty text alone brings back all three rows, with no search tap and the Hot filter still
        // selected.
        type(list, R.id.edt_filter, "");
        assertEquals(3, ids(list).size());
        // cold was outside the Hot filter, so getting its own ID from its tap shows that the tap
        // reads the list as it is shown.
        for (String id : List.of(cold, hot)) {
            assertEquals(id, tapRow(list, id).getStringExtra("permit_id"));
        }
    }

    /**
     * A paper permit's details get the tapped row's own number, issuer, reviewer, persons and category; a list other
     * than the issuer's new requests offers only the Hot/Cold filter.
     */
    @Test
    public void detailsGetTheTappedRowsOwnValues() throws Exception {
        String first = paperPermit("PP-100", "4", jpegBase64(40, 30));
        String second = paperPermit("PP-200", "7", jpegBase64(40, 30));
        enterAs("issuer1", "Issuer");
        PermitListingActivity list = list("PhysicalPermit");
        assertEquals(List.of("None", "Hot", "Cold"), options(list.findViewById(R.id.spinner_filter)));
        List<String> shown = ids(list);
        assertEquals(2, shown.size());
        // The test does not fix the order of the two rows, so each expected value is chosen
        // through isFirst.
        String tapped = shown.get(0);
        Intent open = tapRow(list, tapped);
        boolean isFirst = tapped.equals(first);
        assertEquals(isFirst ? "PP-100" : "PP-200", open.getStringExtra("WorkPermitNo"));
        assertEquals(isFirst ? "4" : "7", open.getStringExtra("NoOfPerson"));
        assertEquals("Isha Issuer", open.getStringExtra("Issuer"));
        assertEquals("Rahul Reviewer", open.getStringExtra("Reviewer"));
        assertEquals("Physical", open.getStringExtra("category"));
        assertEquals("PhysicalPermit", open.getStringExtra("status"));

        DetailPermitActivity d = Robolectric.buildActivity(DetailPermitActivity.class, open).setup().get();
        // Waits until the detail screen shows the tapped permit's ID before reading its other
        // fields.
        waitFor(() -> text(d, R.id.permit_id).equals(tapped));
        assertEquals(isFirst ? "PP-100" : "PP-200", text(d, R.id.workpermitno));
        assertEquals(isFirst ? "4" : "7", text(d, R.id.noofperson));
        assertEquals(true, shown(d, R.id.physical_layout));
        assertEquals(false, shown(d, R.id.activity_log));
        // The second row is whichever paper permit was not tapped.
        assertEquals(second.equals(tapped) ? first : second, shown.get(1));
    }

    /** The issuer's details of a permit on the Completion Review By Reviewer list hide Assign, also after a filter. */
    @Test
    public void completionReviewListHidesAssignAfterAFilter() throws Exception {
        // The permit is approved, started and moved by method 14 to Awaiting Approval for
        // Completion, which places it on the Completion Review By Reviewer list.
        String closing = newPermit("Hot");
        approve(closing, true);
        call("method", "14", "userid", "1", "PermitID", closing, "PermitStatus", "Awaiting Approval for Completion", "Notes", "Done");
        enterAs("issuer1", "Issuer");
        PermitListingActivity list = list("Completion Review By Reviewer");
        choose(list, "Hot");
        waitFor(() -> ids(list).equals(List.of(closing)));
        // The filter is applied before opening, and Assign must still be hidden.
        assertFalse(shown(openPermit(list, closing), R.id.assignto));
    }
}
