/*
 * Checks DetailPermitActivity for different roles and statuses, and the screens it starts: team,
 * activity log, comments, checklist and PDF viewer. Permits are set up over HTTP with newPermit,
 * approve, paperPermit and direct call(...) requests. Then enterAs selects a user and openPermit
 * opens the permit under a given status. What the screen shows depends on both the role and the
 * status. Started screens are checked through the intents the detail screen fires, and the team,
 * log, comments and PDF screens are also built from those intents and inspected.
 */
package com.solrenex.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solrenex.R;
import com.solrenex.mActivities.ActivityLogActivity;
import com.solrenex.mActivities.CheckListNewActivity;
import com.solrenex.mActivities.DetailPermitActivity;
import com.solrenex.mActivities.PDF_ViewActivity;
import com.solrenex.mActivities.UserCommentActivity;
import com.solrenex.mActivities.ViewTeamActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests may call enterAs several times to view the same permits under other roles; each openPermit
 * uses the user entered last.
 */
public class PermitDetailTest extends PermitSteps {

    /** The seed's revoked permit in full for its issuer, who may close it; the dial and map intents. */
    @Test
    public void showsEveryFieldAndDialsAndMaps() {
        // The seed's permit 101 is opened as Approved Revoked; issuer1 sees the issuer's close
        // button, but not the requester section, suspend or PDF.
        enterAs("issuer1", "Issuer");
        DetailPermitActivity d = openPermit("Approved Revoked", "101");
        assertEquals("Ravi Requester", text(d, R.id.name));
        assertEquals("9810000001", text(d, R.id.phone));
        assertEquals("IGL", text(d, R.id.emp));
        assertEquals("Steel Pipeline Maintenance", text(d, R.id.work_type));
        assertEquals("Hot", text(d, R.id.permit_type));
        assertEquals("Operations", text(d, R.id.department));
        assertEquals("Valve replacement", text(d, R.id.reason));
        assertEquals("North Control Room", text(d, R.id.control_room));
        assertEquals("Valve chamber VC-7, Main Road", text(d, R.id.location));
        // Only the shape is checked: the start date as two, two and four digits separated by
        // slashes, and the end time as two digits, a colon and two digits.
        assertTrue(text(d, R.id.start_date).matches("\\d\\d/\\d\\d/\\d{4}") && text(d, R.id.end_time).matches("\\d\\d:\\d\\d"));
        assertEquals("9810011111", text(d, R.id.nearest));
        assertEquals("9810099999", text(d, R.id.nearest_hsp));
        assertEquals("Replace the leaking gate valve", text(d, R.id.requester_coments_Value));
        assertTrue(shown(d, R.id.close_permit_issuer));
        assertFalse(shown(d, R.id.requester_layout) || shown(d, R.id.suspend) || shown(d, R.id.pdf));

        // Tapping the phone number starts an ACTION_DIAL intent whose tel: URI holds the
        // requester's number.
        d.findViewById(R.id.phone).performClick();
        Intent dial = org.robolectric.Shadows.shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9810000001", dial.getDataString());
        // imageView25 and imageView26 dial the nearest contact and nearest hospital numbers
        // asserted above.
        tap(d, R.id.imageView25);
        assertEquals("tel:9810011111", started(d).getDataString());
        tap(d, R.id.imageView26);
        assertEquals("tel:9810099999", started(d).getDataString());
        // The location icon starts an ACTION_VIEW map intent whose query carries the permit's
        // coordinates to four decimals.
        tap(d, R.id.img_location);
        Intent map = started(d);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:28.6200,77.2150", map.getDataString());
    }

    /** The buttons each role sees on each status. */
    @Test
    public void buttonsFollowRoleAndStatus() throws Exception {
        // Four permits at four stages: pending is never approved, approved is approved but not
        // started, working is started, and closing is started and then moved by method 14.
        String pending = newPermit("Cold"), approved = newPermit("Hot"), working = newPermit("Hot"), closing = newPermit("Hot");
        approve(approved, false);
        approve(working, true);
        approve(closing, true);
        call("method", "14", "userid", "1", "PermitID", closing, "PermitStatus", "Awaiting Approval for Completion", "Notes", "Done");

        enterAs("requester1", "Requester");
        DetailPermitActivity d = openPermit("Approved", approved);
        // For the requester, an approved permit offers Start and the requester section; once
        // working, upload progress, extension and close appear and Start is gone.
        assertTrue(shown(d, R.id.start_permit) && shown(d, R.id.requester_layout));
        assertFalse(shown(d, R.id.upload_progress) || shown(d, R.id.close_permit) || shown(d, R.id.suspend));
        d = openPermit("Work in Progress", working);
        assertTrue(shown(d, R.id.upload_progress) && shown(d, R.id.extension) && shown(d, R.id.close_permit));
        assertFalse(shown(d, R.id.start_permit) || shown(d, R.id.close_reject_extend));

        enterAs("issuer1", "Issuer");
        d = openPermit("Work in Progress", working);
        assertTrue(shown(d, R.id.suspend));
        assertFalse(shown(d, R.id.requester_layout) || shown(d, R.id.close_permit_issuer) || shown(d, R.id.optout));
        d = openPermit("Closer Request", closing);
        // On a Closer Request the issuer's close/reject/extend panel uses the extension buttons,
        // which read Accept and Reject.
        assertTrue(shown(d, R.id.close_reject_extend) && shown(d, R.id.approve_extension) && shown(d, R.id.assignto));
        assertEquals("Accept", text(d, R.id.approve_extension));
        assertEquals("Reject", text(d, R.id.decline_extension));

        // Method 17 files an extension request with ExtensionTypeID 2, which the detail screen
        // lists as 4 hours.
        call("method", "17", "userid", "1", "PermitID", working, "ExtensionTypeID", "2", "remarks", "More welding");
        d = openPermit("Extension Request", working);
        assertTrue(shown(d, R.id.extension_layout) && shown(d, R.id.assignto));
        assertEquals("4 hours", text(d, R.id.extension_type));
        // The issuer sees the extension and Assign but no approve button; the officer checked next
        // sees Approve Extension and no Assign.
        assertFalse(shown(d, R.id.approve_extension));

        enterAs("officer1", "Officer");
        d = openPermit("Extension Request", working);
        assertTrue(shown(d, R.id.approve_extension) && shown(d, R.id.decline_extension));
        assertEquals("Approve Extension", text(d, R.id.approve_extension));
        assertFalse(shown(d, R.id.assignto) || shown(d, R.id.requester_layout));

        enterAs("reviewer1", "Reviewer");
        d = openPermit("New Request", pending);
        // The reviewer's optout button reads Opt Out on a new request and Review on an approved
        // one; a Closer Request also shows feedback.
        assertTrue(shown(d, R.id.optout));
        assertEquals("Opt Out", text(d, R.id.optout));
        d = openPermit("Approved", approved);
        assertEquals("Review", text(d, R.id.optout));
        d = openPermit("Closer Request", closing);
        assertTrue(shown(d, R.id.feedback) && shown(d, R.id.optout));
        assertFalse(shown(d, R.id.suspend) || shown(d, R.id.requester_layout));
    }

    /**
     * Team, activity log and comments list what the details hold, photos included; the checklist gets
     * every member's name (the method-8 parameters it stores are read from the app's log).
     */
    @Test
    public void teamLogAndCommentsListWhatTheDetailsHold() throws Exception {
        // Two members are sent: STC1011 with a photo and STC2002 without one. MemberName holds two
        // empty names, so the names the screens show below are not the ones sent.
        String id = newPermit("Hot", "StcNo", "STC1011|STC2002", "TeamMemberID", "11|10", "MemberName", "|",
                "StcImage", jpegBase64(20, 20) + "|");
        approve(id, true);
        // The progress note's ResponseID is what method 15 attaches its photo to.
        String note = call("method", "14", "userid", "1", "PermitID", id, "PermitStatus", "Work in Progress",
                "Notes", "Header welded").getString("ResponseID");
        call("method", "15", "userid", "1", "Responseid", note, "Photo", jpegBase64(30, 20));
        enterAs("issuer1", "Issuer");
        DetailPermitActivity d = openPermit("Work in Progress", id);

        tap(d, R.id.layout_team);
        ViewTeamActivity team = next(d, ViewTeamActivity.class);
        List<View> rows = rows(team.findViewById(R.id.teamRecyclerVw));
        assertEquals("Tarun Technician", text(rows.get(0), R.id.stcName));
        assertEquals("STC No: STC1011", text(rows.get(0), R.id.stcNo));
        // Rows keep the order of the StcNo list, and only the member sent with an image shows a
        // photo view.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.stcImgVw).getVisibility());
        assertEquals("Kavita Contractor", text(rows.get(1), R.id.stcName));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.stcImgVw).getVisibility());

        tap(d, R.id.activity_log);
        ActivityLogActivity log = next(d, ActivityLogActivity.class);
        rows = rows(log.findViewById(R.id.rv_log_list));
        List<String> steps = new ArrayList<>();
        for (View row : rows) steps.add(text(row, R.id.status) + ": " + text(row, R.id.remarks));
        // The steps in order: the request's Comments, the approval, the start made by approve, and
        // the progress note.
        assertEquals(List.of("Pending: Overhaul", "Approved: Permit approved", "Work in Progress: Permit started",
                "Work in Progress: Header welded"), steps);
        assertEquals("Isha Issuer (Issuer)", text(rows.get(1), R.id.name));
        // Only the last entry, the note given a photo by method 15, shows its photo view.
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.photo).getVisibility());
        assertEquals(View.VISIBLE, rows.get(3).findViewById(R.id.photo).getVisibility());

        tap(d, R.id.comments_layout);
        UserCommentActivity comments = next(d, UserCommentActivity.class);
        rows = rows(comments.findViewById(R.id.recyclerView));
        assertEquals(4, rows.size());
        // The fourth comment is the progress note, credited to the requester who posted it.
        assertEquals("Header welded", text(rows.get(3), R.id.comment));
        assertEquals("Ravi Requester (Requester)", text(rows.get(3), R.id.name));

        tap(d, R.id.checklist_layout);
        Intent intent = started(d);
        assertEquals(CheckListNewActivity.class.getName(), intent.getComponent().getClassName());
        // The checklist intent carries the members' names joined by |, with a trailing |.
        assertEquals("Tarun Technician|Kavita Contractor|", intent.getStringExtra("membername"));
        // The method-8 request from the detail screen is read from the app's log file in its
        // external files directory.
        File logFile = new File(d.getExternalFilesDir(null), logName());
        String sent = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        // The pattern needs MemberName to hold both names without the trailing |, followed by & or
        // a line end.
        assertTrue(sent, sent.matches("(?s).*request at detailpermit\\(method 8\\).*MemberName=Tarun Technician\\|Kavita Contractor(&|\n).*"));
    }

    /** A paper permit's PDF shows its pages; a missing document says so. */
    @Test
    public void paperPermitsPdfShowsItsPages() throws Exception {
        // A paper permit, PP-300, with three persons and two page images of 60x40 and 40x60.
        String id = paperPermit("PP-300", "3", jpegBase64(60, 40), jpegBase64(40, 60));
        enterAs("reviewer1", "Reviewer");
        DetailPermitActivity d = openPermit("PhysicalPermit", id);
        assertTrue(shown(d, R.id.pdf));
        tap(d, R.id.pdf);
        Intent intent = started(d);
        assertEquals(PDF_ViewActivity.class.getName(), intent.getComponent().getClassName());
        // PATH must end in docs/permit-<id>.pdf for the permit opened.
        assertTrue(intent.getStringExtra("PATH"), intent.getStringExtra("PATH").endsWith("/docs/permit-" + id + ".pdf"));
        PDF_ViewActivity pdf = Robolectric.buildActivity(PDF_ViewActivity.class, intent).setup().get();
        LinearLayout pages = pdf.findViewById(R.id.pdfView);
        // Waits until the viewer's layout holds two page views, one ImageView for each page.
        waitFor(() -> pages.getChildCount() == 2);
        int[][] sizes = {{60, 40}, {40, 60}};
        // Each page's bitmap keeps its source image's width and height in order, so a swapped or
        // rotated page fails.
        for (int i = 0; i < 2; i++) {
            android.graphics.Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(sizes[i][0], page.getWidth());
            assertEquals(sizes[i][1], page.getHeight());
        }
        assertEquals("permit-" + id + ".pdf (2 pages)", text(pdf, R.id.pdfFile));

        tap(d, R.id.layout_team);
        ViewTeamActivity team = next(d, ViewTeamActivity.class);
        // For a paper permit, the team screen shows its text view.
        assertTrue(shown(team, R.id.text));

        // Inserting x before .pdf points PATH at a different file, so the viewer reports that it
        // could not load and adds no page.
        PDF_ViewActivity missing = Robolectric.buildActivity(PDF_ViewActivity.class,
                new Intent(intent).putExtra("PATH", intent.getStringExtra("PATH").replace(".pdf", "x.pdf"))).setup().get();
        waitFor(() -> text(missing, R.id.pdfFile).startsWith("The document could not be loaded"));
        assertEquals(0, ((LinearLayout) missing.findViewById(R.id.pdfView)).getChildCount());
    }
}
