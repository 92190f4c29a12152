/*
 * Stand-in for the app's real backend, which can't be had here.
 * The calls of mobilelistener.aspx, by method number. Every answer is computed from the state:
 * passwords are checked, users, permits, answers, photos and logs are stored in memory.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.backend.State.*;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Answers the app's backend calls against the in-memory State. handle picks a handler by method
 * number. Each handler reads trimmed parameters through Q and checks the caller's user, role and
 * control room and the permit's status. It then changes the shared users and permits and answers a
 * list of ordered rows. A refusal is thrown as Fail and handle turns it into one Status "0" row,
 * so handlers do their checks before changing state. Most handlers that change a permit also
 * append an entry to its log, and stored photos and PDFs are answered as URLs on the current
 * request's host.
 */
final class Api {
    /**
     * Answer formats: every date and date-time sent back puts the day first, as in 31/12/2025
     * 14:05.
     */
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter DMYHM = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Request formats put the month first. The single-letter fields also accept one digit, so
     * 3/7/2025 9:05 parses as 7 March at 09:05.
     */
    private static final DateTimeFormatter MDY_IN = DateTimeFormatter.ofPattern("M/d/yyyy");
    private static final DateTimeFormatter MDYHM_IN = DateTimeFormatter.ofPattern("M/d/yyyy H:mm");

    /**
     * Status names exactly as they are stored on permits and sent to the app; elsewhere statuses
     * are compared with equals, so only these exact strings match.
     */
    static final String PENDING = "Pending", APPROVED = "Approved", REJECTED = "Rejected", SUSPENDED = "Suspended",
            REVOKED = "Revoked", PENDING_REVOKED = "Pending Revoked", PENDING_WR = "Pending With Reviewer",
            REJECTED_BR = "Rejected By Reviewer", APPROVED_BR = "Approved By Reviewer", WIP = "Work in Progress",
            AAFC = "Awaiting Approval for Completion", COMPLETE = "Complete", AE = "Awaiting Extension",
            AE1 = "AwaitingExtension1stApproved", PHYSICAL = "PhysicalPermit";
    /**
     * The order matters only to status(), which returns the first name whose spaceless lower-case
     * form matches.
     */
    static final List<String> STATUSES = List.of(PENDING, APPROVED, REJECTED, SUSPENDED, REVOKED, PENDING_REVOKED,
            PENDING_WR, REJECTED_BR, APPROVED_BR, WIP, AAFC, COMPLETE, AE, AE1, PHYSICAL);
    /**
     * Role names in their canonical case; role(String) maps any case of these onto them.
     */
    static final List<String> ROLES = List.of("Requester", "Issuer", "Reviewer", "Officer");

    /** A refused call: answered as Status "0" with the message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * No cause, suppression off and no stack trace filled in: the exception carries only its
         * message, so throwing one for an ordinary refusal costs little.
         */
        Fail(String m) { super(m, null, false, false); }
    }

    /** The request parameters, names without regard to case. */
    private static final class Q {
        final Map<String, String> m;
        Q(Map<String, String> m) { this.m = m; }
        /**
         * True for a parameter that was sent, even a blank one; fillForm uses this to tell a field
         * left out from a field sent empty on a re-submission.
         */
        boolean has(String k) { return m.containsKey(k); }
        /**
         * A missing parameter reads as the empty string and every value is trimmed, so callers
         * test isEmpty rather than null.
         */
        String s(String k) { String v = m.get(k); return v == null ? "" : v.trim(); }
        /**
         * A required value: a missing or blank parameter refuses the call with the given message.
         */
        String req(String k, String why) { String v = s(k); if (v.isEmpty()) throw new Fail(why); return v; }
    }

    /**
     * Users, permits, look-up tables, photos and documents; every access goes through the
     * synchronized handle and file methods.
     */
    private final State st;
    /**
     * Receives the texts that would be delivered to a user, an OTP or a new password, in place of
     * sending them.
     */
    private final Consumer<String> outbox;
    /**
     * Source of the OTPs and generated passwords.
     */
    private final SecureRandom rnd = new SecureRandom();
    /**
     * Host of the latest request. url() and the PDF link in detail() build addresses from it,
     * which is why handle sets it before running any handler.
     */
    private String host = "127.0.0.1";

    Api(State st, Consumer<String> outbox) { this.st = st; this.outbox = outbox; }

    /**
     * Stored bytes by name: photos when photo is true, otherwise documents such as paper-permit
     * PDFs. It is synchronized with handle, so a read never interleaves with a change.
     */
    synchronized byte[] file(boolean photo, String name) {
        return (photo ? st.photos : st.docs).get(name);
    }

    /**
     * Requests run one at a time through this synchronized method, so a handler can check the
     * state and then change it without another call slipping in between.
     */
    synchronized List<Map<String, Object>> handle(Map<String, String> params, String host) {
        this.host = host;
        Q q = new Q(params);
        // The method number picks the handler; numbers not listed, such as 13, 18 or 34, end in
        // the unknown-method refusal.
        String m = q.s("method");
        try {
            switch (m) {
                case "1": return workTypes();
                case "2": return controlRooms(q);
                case "3": return login(q);
                case "4": return forgotPassword(q);
                case "5": return departments();
                case "6": return stcLookup(q);
                case "7": return checklistTemplate(q);
                case "8": return submit(q);
                case "9": return counts(q);
                case "10": return permitList(q);
                case "11": return List.of(detail(permit(q)));
                case "12": return locations();
                case "14": return workLog(q);
                case "15": return logPhoto(q);
                case "16": return extensionTypes(q);
                case "17": return askExtension(q);
                case "19": return optOut(q);
                // Method 20 lists issuers only when RoleType says Issuer in any case, and
                // reviewers otherwise. It passes no department, which makes a control room
                // required in people().
                case "20": return people(q, q.s("RoleType").equalsIgnoreCase("Issuer") ? "Issuer" : "Reviewer", null);
                case "21": return changePassword(q);
                case "22": return profileUpdate(q);
                case "23": return suspend(q);
                case "24": return extensionDecision(q);
                case "25": return completionDecision(q);
                case "26": return register(q);
                case "27": return lookup(st.designations, "No designations", "DesignationID", "Designation");
                case "28": return lookup(st.cngStations, "No CNG stations", "CngStationID", "CngStation");
                case "29": return vendors();
                case "30": return assign(q);
                case "31": return reviewDecision(q);
                // Method 32 needs a valid RoleType and filters by DeptID, which may be blank to
                // mean every department.
                case "32": return people(q, role(q.req("RoleType", "RoleType is missing")), q.s("DeptID"));
                case "33": return assignOfficers(q);
                case "35": return resendOtp(q);
                default: throw new Fail("Unknown method '" + m + "'");
            }
        } catch (Fail f) {
            // Every refusal becomes a single row with Status "0". Method 29 gets the number 0
            // instead, matching the numeric Status that its vendor rows carry.
            return List.of(row("Status", m.equals("29") ? (Object) 0 : "0", "Response", f.getMessage()));
        } catch (RuntimeException e) {
            // Any other runtime error is printed to stderr and answered as a Status "0" server
            // error instead of ending the request. This includes a NumberFormatException raised
            // from seed data.
            e.printStackTrace();
            return List.of(row("Status", "0", "Response", "Server error: " + e));
        }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> row(Object... kv) {
        // Keys and values alternate, and the LinkedHashMap keeps fields in the order given. A null
        // value is sent as the empty string, so no field goes out as JSON null.
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return r;
    }

    private static List<Map<String, Object>> ok(String response, Object... kv) {
        // The standard success row: Status "1" and the message come first, then the extra pairs in
        // order; an extra pair with an existing key replaces that value.
        Map<String, Object> r = row("Status", "1", "Response", response);
        r.putAll(row(kv));
        return List.of(r);
    }

    /** A list answer: Data[0] carries Status and is the first row; an empty list is a failure. */
    private static List<Map<String, Object>> list(List<Map<String, Object>> rows, String emptyMessage) {
        // An empty result is refused rather than answered as an empty list, so the app always
        // receives a Status row.
        if (rows.isEmpty()) throw new Fail(emptyMessage);
        List<Map<String, Object>> out = new ArrayList<>(rows);
        // Status and Response come first, then the first row's own fields. For example, rows
        // [{A:1},{A:2}] give [{Status:"1", Response:"", A:1},{A:2}].
        Map<String, Object> first = row("Status", "1", "Response", "");
        first.putAll(rows.get(0));
        out.set(0, first);
        return out;
    }

    private static String[] split(String s) {
        // Limit -1 keeps trailing empty entries, so "a||" gives three entries and parallel lists
        // stay aligned by index. A null or empty string gives no entries rather than one empty
        // entry.
        return s == null || s.isEmpty() ? new String[0] : s.split("\\|", -1);
    }

    private static List<String> ids(String s) {
        // Accepts '|' or ',' as separators, trims, and drops blanks and repeats while keeping
        // first-seen order: " 3, 5|3|" gives [3, 5].
        return Arrays.stream(s.split("[|,]")).map(String::trim).filter(x -> !x.isEmpty()).distinct().collect(Collectors.toList());
    }

    /**
     * Minute precision matches the dd/MM/yyyy HH:mm answers; used for response times and extension
     * starts.
     */
    private static LocalDateTime now() { return LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES); }

    /**
     * A missing time is answered as the empty string.
     */
    private static String fmt(LocalDateTime t) { return t == null ? "" : DMYHM.format(t); }

    /**
     * A missing date is answered as the empty string.
     */
    private static String fmt(LocalDate d) { return d == null ? "" : DMY.format(d); }

    /** "Hot"/"Cold" whatever the case. */
    private static String permitType(String s) {
        // Accepts any case but stores only the two canonical spellings, which are also the keys of
        // the per-type checklists and extension types.
        if (s.equalsIgnoreCase("hot")) return "Hot";
        if (s.equalsIgnoreCase("cold")) return "Cold";
        throw new Fail("Permit type must be Hot or Cold");
    }

    /** The canonical status name for a status sent in any case or spacing; null if none. */
    static String status(String s) {
        // Both "%20" and spaces are removed before lower-casing, so "pending%20with%20reviewer"
        // and "PendingWithReviewer" both give "Pending With Reviewer". A name that matches nothing
        // gives null, which every caller refuses.
        String k = s.replace("%20", "").replace(" ", "").toLowerCase(Locale.ROOT);
        for (String x : STATUSES) if (x.replace(" ", "").toLowerCase(Locale.ROOT).equals(k)) return x;
        return null;
    }

    private static String role(String r) {
        // Trimmed and compared in any case: " issuer" gives "Issuer"; any other word refuses the
        // call.
        for (String x : ROLES) if (x.equalsIgnoreCase(r.trim())) return x;
        throw new Fail("Unknown role '" + r + "'");
    }

    /** The role the user acts in: RoleType (any case) if sent, else the user's first role; it must be one of theirs. */
    private static String role(Q q, User u) {
        // Without RoleType the user's first listed role is taken. An explicit RoleType must name a
        // known role that the user holds, or the call is refused.
        String r = q.s("RoleType").isEmpty() ? (u.roles.isEmpty() ? "" : u.roles.get(0)) : role(q.s("RoleType"));
        if (!u.hasRole(r)) throw new Fail(u.name + " does not have the role " + r);
        return r;
    }

    private User user(Q q) {
        // The userid parameter is used as the map key exactly as sent, with no case folding.
        User u = st.users.get(q.s("userid"));
        if (u == null) throw new Fail("Unknown user '" + q.s("userid") + "'");
        return u;
    }

    private Permit permit(Q q) {
        String id = q.req("permitid", "Permit ID is missing");
        Permit p = null;
        // A non-numeric ID falls through to the same "No permit" refusal as an unknown number.
        try { p = st.permits.get(Integer.parseInt(id)); } catch (NumberFormatException ignored) { }
        if (p == null) throw new Fail("No permit with ID " + id);
        return p;
    }

    /** The user must hold the role and the permit must be in one of the user's control rooms. */
    private void staff(User u, Permit p, String role) {
        // The role is checked first, then the room: the permit's control room must be among the
        // user's rooms, whatever the role.
        if (!u.hasRole(role)) throw new Fail(u.name + " is not " + (role.equals("Issuer") || role.equals("Officer") ? "an " : "a ") + role);
        if (!u.rooms.contains(p.roomId))
            throw new Fail("Permit " + p.id + " belongs to " + roomName(p.roomId) + ", which is not one of your control rooms");
    }

    private static void owner(User u, Permit p) {
        // Compared by user ID. A paper permit has a null requesterId, so no user passes this check
        // on it.
        if (!u.id.equals(p.requesterId)) throw new Fail("Only the requester of permit " + p.id + " can do this");
    }

    private static void in(Permit p, String... statuses) {
        // An exact match against the permit's status is required; the refusal lists the allowed
        // statuses joined by "or".
        for (String s : statuses) if (s.equals(p.status)) return;
        throw new Fail("Permit " + p.id + " is " + p.status + "; this is possible only when it is " + String.join(" or ", statuses));
    }

    private Log log(Permit p, User u, String role, String status, String remarks) {
        // The entry records the status reached and the permit's work status at this moment. It is
        // returned so callers can add coordinates, photos or an extension status to it.
        Log e = st.newLog(u, role, remarks);
        e.status = status;
        e.workStatus = p.workStatus;
        p.log.add(e);
        return e;
    }

    private String url(String ref) {
        if (ref == null || ref.isEmpty()) return "";
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref;
        return "http://" + host + "/photos/" + ref + ".jpg";
    }

    /** A checklist or team photo: one that cannot be read (bad Base64) is left out rather than refusing the permit. */
    private String optionalPhoto(String v) {
        // The only Fail that photoRef throws comes from undecodable Base64; here it yields an
        // empty reference.
        try { return photoRef(v); } catch (Fail f) { return ""; }
    }

    /** A photo sent as Base64 (line breaks allowed) or as a URL; stored, and its reference returned. */
    private String photoRef(String v) {
        // Null, blank and the literal text "null" all mean no photo.
        v = v == null ? "" : v.trim();
        if (v.isEmpty() || v.equalsIgnoreCase("null")) return "";
        if (v.startsWith("http://") || v.startsWith("https://")) {
            // A URL with this server's /photos/ path becomes the bare stored name if that photo
            // exists. For ".../photos/p7.jpg", i + 8 skips "/photos/" and the ".jpg" suffix is
            // stripped, giving p7. Any other URL is kept as it is.
            int i = v.indexOf("/photos/");
            String name = i < 0 ? "" : v.substring(i + 8).replaceAll("\\.jpg$", "");
            return st.photos.containsKey(name) ? name : v;
        }
        // Otherwise the decoded bytes are stored and the new name is returned.
        return st.storePhoto(base64(v));
    }

    private static byte[] base64(String v) {
        try {
            // A '+' in a form-encoded request arrives as a space, so spaces are turned back into
            // '+'. Remaining whitespace such as line breaks is then removed before decoding.
            return Base64.getDecoder().decode(v.replace(' ', '+').replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Fail("A photo could not be read (bad Base64)");
        }
    }

    /**
     * Names for seed-table IDs, used in messages and answers.
     */
    private String roomName(String id) { return State.str(State.find(st.rooms, "ControlRoomID", id), "ControlRoom"); }
    private String wtName(String id) { return State.str(State.find(st.workTypes, "WorkTypeID", id), "WorkType"); }
    private String deptName(String id) { return State.str(State.find(st.departments, "DepartmentID", id), "DepartmentName"); }
    /**
     * Empty for an unknown or empty user ID, as on a paper permit recorded without an issuer.
     */
    private String userName(String id) { User u = st.users.get(id); return u == null ? "" : u.name; }

    private String parent(User u) {
        // Anyone who is not outsourced reports the fixed in-house agency name. An outsourced user
        // reports the Parent of the vendor row whose ParentID matches theirs.
        if (!u.employeeType.equalsIgnoreCase("Outsourced")) return "IGL";
        return State.str(State.find(st.vendors, "ParentID", u.parentId), "Parent");
    }

    private String newPassword() {
        // 56 symbols, leaving out 0, 1, I, O, l and o; SecureRandom draws eight of them.
        String a = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(a.charAt(rnd.nextInt(a.length())));
        return b.toString();
    }

    // ---------------------------------------------------------------- account

    private Map<String, Object> profile(User u) {
        // The profile sent after login. List fields are joined, work types and rooms by ',' and
        // roles by '|', with the names in the same order as the IDs.
        return row("ContactID", u.id, "ContactName", u.name, "MobileNo", u.mobile,
                "EmailID", u.email, "Designation", State.str(State.find(st.designations, "DesignationID", u.designationId), "Designation"),
                "DesignationID", u.designationId, "FatherName", u.fatherName, "BloodGroup", u.bloodGroup,
                "Date", fmt(u.registered), "STCNo", u.stcNo, "StcStartDate", fmt(u.stcStart), "EndDate", fmt(u.stcEnd),
                "Photo", url(u.photo),
                "WorkTypeID", String.join(",", u.workTypes),
                "WorkType", u.workTypes.stream().map(this::wtName).collect(Collectors.joining(",")),
                "DepartmentID", u.departmentId, "DepartmentName", deptName(u.departmentId),
                "Parent", parent(u), "EmployeeType", u.employeeType, "RoleType", String.join("|", u.roles),
                "ControlRoomID", String.join(",", u.rooms),
                "ControlRoom", u.rooms.stream().map(this::roomName).collect(Collectors.joining(",")),
                "IsFirst", u.isFirst);
    }

    private String newOtp(User u) {
        // Four digits from 1000 to 9999. The code is passed to the outbox and also returned in the
        // answer.
        String otp = String.valueOf(1000 + rnd.nextInt(9000));
        outbox.accept("OTP " + otp + " for " + u.userName + " to " + u.mobile);
        return otp;
    }

    private List<Map<String, Object>> login(Q q) {
        String name = q.req("username", "Enter your user name or e-mail id");
        String pw = q.req("password", "Enter your password");
        // Matches the user name or the e-mail in any case, and a user with no e-mail can only
        // match by name; the first match wins.
        User u = st.users.values().stream()
                .filter(x -> x.userName.equalsIgnoreCase(name) || (!x.email.isEmpty() && x.email.equalsIgnoreCase(name)))
                .findFirst().orElse(null);
        // An unknown name and a wrong password get the same message.
        if (u == null || !u.password.equals(pw)) throw new Fail("Invalid user name or password");
        Map<String, Object> r = row("Status", "1", "Response", "Welcome " + u.name + ", you have logged in successfully",
                "OTP", newOtp(u));
        r.putAll(profile(u));
        return List.of(r);
    }

    private List<Map<String, Object>> resendOtp(Q q) {
        User u = user(q);
        return ok("A new OTP has been sent to " + u.mobile, "OTP", newOtp(u));
    }

    private List<Map<String, Object>> forgotPassword(Q q) {
        String mail = q.req("emailid", "Enter your e-mail id");
        // The first user whose e-mail matches in any case gets the new password.
        User u = st.users.values().stream().filter(x -> x.email.equalsIgnoreCase(mail)).findFirst()
                .orElseThrow(() -> new Fail("No user is registered with the e-mail id " + mail));
        // The old password stops working at once. IsFirst becomes "0", as at registration, while
        // changePassword sets "1".
        u.password = newPassword();
        u.isFirst = "0";
        outbox.accept("Password for " + u.userName + ": " + u.password);
        return ok("A new password has been sent to " + u.email + ". Change it after logging in.");
    }

    private List<Map<String, Object>> changePassword(Q q) {
        User u = user(q);
        String pw = q.req("password", "Enter the new password");
        // Only the length is checked: at least four characters.
        if (pw.length() < 4) throw new Fail("The password must have at least 4 characters");
        u.password = pw;
        u.isFirst = "1";
        return ok("Password changed successfully");
    }

    private List<Map<String, Object>> profileUpdate(Q q) {
        User u = user(q);
        String mail = q.s("emailid");
        if (!mail.isEmpty() && !mail.equalsIgnoreCase(u.email)) {
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Enter a valid e-mail id");
            if (st.users.values().stream().anyMatch(x -> x != u && x.email.equalsIgnoreCase(mail)))
                throw new Fail("The e-mail id " + mail + " belongs to another user");
            u.email = mail;
        }
        // The photo is replaced only when one is sent, and undecodable Base64 refuses the call.
        if (!q.s("photo").isEmpty()) u.photo = photoRef(q.s("photo"));
        return ok("Profile updated successfully", "Photo", url(u.photo));
    }

    private static LocalDate date(String s, String what) {
        // An empty field means no date.
        if (s.isEmpty()) return null;
        try { return LocalDate.parse(s, DMY); } catch (DateTimeParseException e) { throw new Fail(what + " must be a date such as 31/12/2025"); }
    }

    private List<Map<String, Object>> register(Q q) {
        User u = new User();
        u.name = q.req("Name", "Enter the name");
        u.userName = q.req("UserName", "Enter a user name");
        u.mobile = q.req("MobileNo", "Enter the mobile number");
        u.email = q.req("EmailID", "Enter the e-mail id");
        // Checks run in order and stop at the first failure. The user is added only at the end, so
        // a refused registration leaves nothing behind.
        if (!u.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Enter a valid e-mail id");
        // User names and e-mails must be unique without regard to case.
        for (User x : st.users.values()) {
            if (x.userName.equalsIgnoreCase(u.userName)) throw new Fail("The user name " + u.userName + " is already taken");
            if (x.email.equalsIgnoreCase(u.email)) throw new Fail("The e-mail id " + u.email + " is already registered");
        }
        // Anything other than Outsourced, in any case, registers as Employee with parent ID 1.
        u.employeeType = q.s("EmployeeType").equalsIgnoreCase("Outsourced") ? "Outsourced" : "Employee";
        if (u.employeeType.equals("Outsourced")) {
            u.parentId = q.s("ParentID");
            // An outsourced user needs a known vendor and an STC number.
            if (State.find(st.vendors, "ParentID", u.parentId) == null) throw new Fail("Choose the vendor");
            if (q.s("StcNo").isEmpty()) throw new Fail("Enter the STC number");
        } else u.parentId = "1";
        // RoleType, ControlRoomID and WorkTypeID are lists split by ids(); each entry must be
        // known, and each list must end up non-empty.
        for (String r : ids(q.s("RoleType"))) u.roles.add(role(r));
        if (u.roles.isEmpty()) throw new Fail("Choose at least one role");
        for (String r : ids(q.s("ControlRoomID"))) {
            if (State.find(st.rooms, "ControlRoomID", r) == null) throw new Fail("Unknown control room " + r);
            u.rooms.add(r);
        }
        if (u.rooms.isEmpty()) throw new Fail("Choose at least one control room");
        for (String w : ids(q.s("WorkTypeID"))) {
            if (State.find(st.workTypes, "WorkTypeID", w) == null) throw new Fail("Unknown work type " + w);
            u.workTypes.add(w);
        }
        if (u.workTypes.isEmpty()) throw new Fail("Choose at least one work type");
        // An unknown designation or department is stored as empty rather than refused.
        u.designationId = State.find(st.designations, "DesignationID", q.s("DesignationID")) == null ? "" : q.s("DesignationID");
        u.departmentId = State.find(st.departments, "DepartmentID", q.s("DepartmentID")) == null ? "" : q.s("DepartmentID");
        u.fatherName = q.s("FatherName");
        u.address = q.s("Address");
        u.bloodGroup = q.s("BloodGroup");
        u.stcNo = q.s("StcNo");
        // STC numbers must be unique in any case, but the check runs only when one is given.
        if (!u.stcNo.isEmpty() && st.users.values().stream().anyMatch(x -> x.stcNo.equalsIgnoreCase(u.stcNo)))
            throw new Fail("The STC number " + u.stcNo + " is already registered");
        u.stcStart = date(q.s("StartDate"), "STC start date");
        u.stcEnd = date(q.s("EndDate"), "STC end date");
        // Both dates are optional; when both are given the end may equal the start but not come
        // before it.
        if (u.stcStart != null && u.stcEnd != null && u.stcEnd.isBefore(u.stcStart))
            throw new Fail("The STC end date is before its start date");
        // The STC card image comes from the photo parameter, and undecodable Base64 refuses the
        // registration.
        u.stcImage = photoRef(q.s("photo"));
        u.password = newPassword();
        u.isFirst = "0";
        // The ID is taken from State's counter only after every check has passed.
        u.id = String.valueOf(st.nextUser++);
        st.users.put(u.id, u);
        outbox.accept("Password for " + u.userName + ": " + u.password);
        return ok("Registration successful. Your password has been sent to " + u.email);
    }

    // ---------------------------------------------------------------- look-ups

    private static List<Map<String, Object>> lookup(List<JsonObject> rows, String empty, String... keys) {
        // Each listed key is copied as a string in the given order; an empty table is refused by
        // list().
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject o : rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String k : keys) r.put(k, State.str(o, k));
            out.add(r);
        }
        return list(out, empty);
    }

    private List<Map<String, Object>> workTypes() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Job goes out as the seed's JSON array, not as a string.
        for (JsonObject o : st.workTypes)
            out.add(row("WorkTypeID", State.str(o, "WorkTypeID"), "WorkType", State.str(o, "WorkType"),
                    "IsWorkOnPredefinedLocation", State.str(o, "IsWorkOnPredefinedLocation"), "Job", State.array(o, "Job")));
        return list(out, "No work types");
    }

    private List<Map<String, Object>> controlRooms(Q q) {
        // Either parameter name is accepted, and joining them with '|' lets ids() read both. When
        // neither is sent, every room is listed.
        List<String> wanted = ids(q.s("worktype") + "|" + q.s("worktypeid"));
        // A room is kept when any of its WorkTypeIDs is among those wanted.
        List<JsonObject> rooms = st.rooms.stream().filter(r -> wanted.isEmpty()
                || State.strings(r, "WorkTypeIDs").stream().anyMatch(wanted::contains)).collect(Collectors.toList());
        return lookup(rooms, "No control room serves the chosen work types",
                "ControlRoomID", "ControlRoom", "Address", "EccMobileNo", "NearestCngPngStation");
    }

    private List<Map<String, Object>> departments() {
        return lookup(st.departments, "No departments", "DepartmentID", "DepartmentName");
    }

    private List<Map<String, Object>> locations() {
        return lookup(st.locations, "No locations", "LocationID", "Location", "LocationAddress", "Lat", "Lng", "WorkTypeID", "ControlRoomID");
    }

    private List<Map<String, Object>> vendors() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Unlike the other look-ups, every vendor row carries a numeric Status 1 and a numeric
        // ParentID, and list() is not used.
        for (JsonObject o : st.vendors)
            out.add(row("Status", 1, "Response", "", "ParentID", o.get("ParentID").getAsInt(), "Parent", State.str(o, "Parent")));
        if (out.isEmpty()) throw new Fail("No vendors");
        return out;
    }

    private List<Map<String, Object>> stcLookup(Q q) {
        String no = q.req("stcno", "Enter the STC number");
        User u = st.users.values().stream().filter(x -> x.stcNo.equalsIgnoreCase(no)).findFirst()
                .orElseThrow(() -> new Fail("No registered person has the STC number " + no));
        // A card with no end date counts as expired; a card ending today is still valid.
        if (u.stcEnd == null || u.stcEnd.isBefore(LocalDate.now()))
            throw new Fail("The STC card " + u.stcNo + " of " + u.name + " expired" + (u.stcEnd == null ? "" : " on " + fmt(u.stcEnd)));
        return ok("", "StcNo", u.stcNo, "TeamMember", u.name, "TeamMemberID", u.id, "StcImage", url(u.stcImage),
                "StartDate", fmt(u.stcStart), "EndDate", fmt(u.stcEnd));
    }

    private List<Map<String, Object>> extensionTypes(Q q) {
        // PermitType must be Hot or Cold, because extension types are kept per permit type.
        String type = permitType(q.s("PermitType"));
        return lookup(State.list(st.extensionTypes, type), "No extension types for " + type + " permits",
                "ExtensionTypeID", "ExtensionType");
    }

    // ---------------------------------------------------------------- checklists

    private List<JsonObject> pages(String type, String workTypeId) {
        // A page is kept when no work type is given, when the page has no WorkTypeIDs, or when its
        // WorkTypeIDs include the work type.
        return State.list(st.checklists, type).stream().filter(pg -> workTypeId == null || workTypeId.isEmpty()
                || !pg.has("WorkTypeIDs") || State.strings(pg, "WorkTypeIDs").contains(workTypeId)).collect(Collectors.toList());
    }

    private JsonObject item(String type, String itemId) {
        // Searches every page of the type, whatever the work type, for the trimmed question ID.
        for (JsonObject pg : pages(type, null))
            for (JsonObject it : State.list(pg, "items")) if (State.str(it, "CCheckListID").equals(itemId.trim())) return it;
        return null;
    }

    /** The options of a question: those of the seed, or "Yes" (id*10+1) and "No" (id*10+2). */
    private static List<String[]> options(JsonObject item) {
        // Options come from the item's Options array. An item without them gets Yes and No with
        // derived IDs, e.g. question 12 gives 121 and 122.
        List<String[]> out = new ArrayList<>();
        for (JsonObject o : State.list(item, "Options")) out.add(new String[]{State.str(o, "OptionID"), State.str(o, "OptionName")});
        if (out.isEmpty()) {
            // The question ID must be numeric here; otherwise parsing throws and handle answers a
            // server error.
            long id = Long.parseLong(State.str(item, "CCheckListID"));
            out.add(new String[]{String.valueOf(id * 10 + 1), "Yes"});
            out.add(new String[]{String.valueOf(id * 10 + 2), "No"});
        }
        return out;
    }

    /** A question's ReviewerResponse when it has none: an element without ApprovalStatus. */
    private static final Map<String, Object> NO_RESPONSE = Map.of();

    /** The checklist pages in the chList shape; with a permit, its answers and responses filled in. */
    private List<Map<String, Object>> chList(String type, String workTypeId, Permit p) {
        List<Map<String, Object>> out = new ArrayList<>();
        // n counts questions across all pages, so PermitCheckListID is unique within a permit:
        // permit 7's third question gives 7003.
        int n = 0;
        for (JsonObject pg : pages(type, workTypeId)) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (JsonObject it : State.list(pg, "items")) {
                String id = State.str(it, "CCheckListID");
                Answer a = p == null ? null : p.answers.get(id);
                List<Map<String, Object>> opts = new ArrayList<>();
                for (String[] o : options(it)) {
                    // Only the requester's chosen option is marked, and only it carries their
                    // photo.
                    boolean chosen = a != null && a.optionId.equals(o[0]);
                    opts.add(row("OptionID", o[0], "OptionName", o[1], "IsRequesterSelected", chosen ? "1" : "0",
                            "PhotoByRequester", chosen ? url(a.photo) : ""));
                }
                List<Map<String, Object>> resp = new ArrayList<>();
                String byIssuer = "";
                // Every response to this question is listed in stored order, and the last issuer
                // response becomes ApprovalStatusByIssuer.
                if (p != null) for (Resp r : p.responses) {
                    if (!r.itemId.equals(id)) continue;
                    resp.add(row("ApprovalStatus", r.option, "ReviewedBy", r.byName, "ApprovalTime", fmt(r.at), "Photo", url(r.photo), "RoleType", r.role));
                    if (r.role.equals("Issuer")) byIssuer = r.option;
                }
                // A question with no response still gets one element, the shared empty map.
                if (resp.isEmpty()) resp.add(NO_RESPONSE);
                n++;
                items.add(row("CCheckListID", id, "PermitCheckListID", p == null ? "0" : String.valueOf(p.id * 1000 + n),
                        "CCheckListTitle", State.str(it, "CCheckListTitle"), "ISOptional", State.str(it, "ISOptional"),
                        "IsPhotoOptional", State.str(it, "IsPhotoOptional"), "ApprovalStatusByIssuer", byIssuer,
                        "ReviewerResponse", resp, "Options", opts));
            }
            out.add(row("CheckListID", State.str(pg, "CheckListID"), "CheckListTitle", State.str(pg, "CheckListTitle"), "CCheckList", items));
        }
        return out;
    }

    private static String optionName(JsonObject item, String optionId) {
        // Compared with the trimmed option ID; null when the option does not belong to the item.
        for (String[] o : options(item)) if (o[0].equals(optionId.trim())) return o[1];
        return null;
    }

    private List<Map<String, Object>> checklistTemplate(Q q) {
        String type = permitType(q.s("PermitType"));
        String wt = q.s("WorkTypeID");
        // WorkTypeID 0 means every page of the type.
        return list(chList(type, wt.equals("0") ? "" : wt, null), "No checklist for " + type + " permits");
    }

    /** ChecklistID, OptionID and Photos: parallel "|" lists; each question must be of this permit type. */
    private Map<String, Answer> answers(Q q, String type) {
        // Parallel lists: the i-th question gets the i-th option and, if present, the i-th photo.
        // ChecklistID "12|15" with OptionID "121|152" and no Photos gives two answers without
        // photos.
        String[] ids = split(q.s("ChecklistID")), opts = split(q.s("OptionID")), photos = split(q.s("Photos"));
        if (ids.length != opts.length) throw new Fail("ChecklistID and OptionID hold different numbers of entries");
        Map<String, Answer> out = new LinkedHashMap<>();
        for (int i = 0; i < ids.length; i++) {
            // A blank question ID skips its position, which keeps the other entries aligned.
            if (ids[i].isBlank()) continue;
            JsonObject it = item(type, ids[i]);
            if (it == null) throw new Fail("Checklist question " + ids[i] + " is not on the " + type + " checklist");
            if (optionName(it, opts[i]) == null) throw new Fail("Option " + opts[i] + " is not an answer of question " + ids[i]);
            Answer a = new Answer();
            a.optionId = opts[i].trim();
            a.photo = i < photos.length ? optionalPhoto(photos[i]) : "";
            // Keyed by the trimmed question ID in sent order; a repeated question keeps its last
            // answer.
            out.put(ids[i].trim(), a);
        }
        return out;
    }

    // ---------------------------------------------------------------- permits: submit (8)

    private List<Map<String, Object>> submit(Q q) {
        User u = user(q);
        // A PermitNo means a paper permit; no PermitID, or 0, means a new request; any other ID
        // names a permit to re-submit or decide.
        if (!q.s("PermitNo").isEmpty()) return physical(q, u);
        String pid = q.s("PermitID");
        if (pid.isEmpty() || pid.equals("0")) return newPermit(q, u);
        Permit p = permit(q);
        String role = role(q, u);
        if (role.equals("Requester")) {
            owner(u, p);
            // Only the requester may re-submit, and only from a status that sent the request back
            // to them or suspended it.
            in(p, PENDING, REJECTED, SUSPENDED, REJECTED_BR);
            Permit form = copyForm(p, new Permit());   // checked in full before the permit changes
            // With isNew false, fields that are not sent keep the values copied from the permit.
            fillForm(form, q, u, false);
            // Answers are replaced only when ChecklistID is sent, and they are checked against the
            // permit type that may have just changed.
            Map<String, Answer> answers = q.has("ChecklistID") ? answers(q, form.type) : p.answers;
            copyForm(form, p);
            p.answers = answers;
            // A re-submission wipes earlier responses and completion reviewers and starts again at
            // Pending, marked as re-initiated.
            p.responses.clear();
            p.completionReviewers.clear();
            p.status = PENDING;
            p.workStatus = "";
            p.isReinit = "1";
            log(p, u, role, PENDING, q.s("Comments").isEmpty() ? "Permit re-submitted" : q.s("Comments"));
            return ok("Permit " + p.id + " re-submitted successfully", "PermitID", String.valueOf(p.id), "PermitStatus", p.status);
        }
        if (role.equals("Issuer")) {
            staff(u, p, role);
            // An issuer may decide a fresh request, a forwarded one, or one a reviewer has already
            // decided.
            in(p, PENDING, PENDING_WR, APPROVED_BR, REJECTED_BR);
        } else if (role.equals("Reviewer")) {
            staff(u, p, role);
            if (p.optedOut.contains(u.id)) throw new Fail("You have opted out of permit " + p.id);
            in(p, PENDING, PENDING_WR);
        } else throw new Fail("An officer does not decide on permit requests");
        // The decider's answers use the same parallel lists, and each one becomes a response
        // holding the option's name.
        Map<String, Answer> given = answers(q, p.type);
        boolean rejected = false;
        for (Map.Entry<String, Answer> e : given.entrySet()) {
            Resp r = new Resp();
            r.itemId = e.getKey();
            // item() finds the question here, because answers() already refused any question it
            // could not find.
            r.option = optionName(item(p.type, e.getKey()), e.getValue().optionId);
            r.byName = u.name;
            r.role = role;
            r.photo = e.getValue().photo;
            r.at = now();
            p.responses.add(r);
            // Any answer named No, in any case, rejects the permit; an empty set of answers
            // approves it.
            rejected |= r.option.equalsIgnoreCase("No");
        }
        // An issuer gives Approved or Rejected; a reviewer gives the By Reviewer forms, which the
        // issuer then decides on.
        String result = role.equals("Issuer") ? (rejected ? REJECTED : APPROVED) : (rejected ? REJECTED_BR : APPROVED_BR);
        if (role.equals("Issuer")) p.issuerId = u.id; else p.reviewerId = u.id;
        p.status = result;
        log(p, u, role, result, q.s("Comments").isEmpty() ? "Permit " + result.toLowerCase(Locale.ROOT) : q.s("Comments"));
        return ok("Permit " + p.id + " " + (rejected ? "rejected" : "approved") + (role.equals("Reviewer") ? " by reviewer" : ""),
                "PermitID", String.valueOf(p.id), "PermitStatus", result);
    }

    private List<Map<String, Object>> newPermit(Q q, User u) {
        if (!u.hasRole("Requester")) throw new Fail(u.name + " is not a Requester");
        // Only users outside the in-house agency need a valid STC card, and a card with no end
        // date counts as expired.
        if (!parent(u).equals("IGL") && (u.stcEnd == null || u.stcEnd.isBefore(LocalDate.now())))
            throw new Fail("Your STC card has expired" + (u.stcEnd == null ? "" : " on " + fmt(u.stcEnd)) + "; a permit cannot be requested");
        Permit p = new Permit();
        p.requesterId = u.id;
        // With isNew true, every required form field must be sent.
        fillForm(p, q, u, true);
        // The room check follows fillForm because the room is only known after it runs.
        if (!u.rooms.contains(p.roomId)) throw new Fail(roomName(p.roomId) + " is not one of your control rooms");
        p.answers = answers(q, p.type);
        // The creation time is kept to the second; it drives the date filters and the list order.
        p.created = LocalDateTime.now().withNano(0);
        // The ID is taken only after every check, so a refused request does not use a number.
        p.id = st.nextPermit++;
        st.permits.put(p.id, p);
        log(p, u, "Requester", PENDING, q.s("Comments").isEmpty() ? "Permit requested" : q.s("Comments"));
        return ok("Permit request submitted successfully. Permit ID " + p.id, "PermitID", String.valueOf(p.id), "PermitStatus", p.status);
    }

    private List<Map<String, Object>> physical(Q q, User u) {
        // The caller must hold the issuer or reviewer role; the permit gets no requester, only the
        // typed requester name.
        if (!u.hasRole("Issuer") && !u.hasRole("Reviewer")) throw new Fail("Only an issuer or a reviewer records a paper permit");
        String no = q.s("PermitNo");
        // Paper permit numbers must be unique in any case.
        if (st.permits.values().stream().anyMatch(x -> x.permitNo.equalsIgnoreCase(no)))
            throw new Fail("Paper permit No " + no + " is already recorded");
        Permit p = new Permit();
        fillForm(p, q, u, true);
        if (!u.rooms.contains(p.roomId)) throw new Fail(roomName(p.roomId) + " is not one of your control rooms");
        p.permitNo = no;
        p.requesterName = q.req("Requester", "Enter the requester's name");
        p.contractor = q.s("Contractor");
        p.noOfPerson = q.s("NoOfPerson");
        // Issuer and reviewer IDs are optional, but a given ID must name an existing user.
        for (String k : new String[]{"IssuerID", "ReviewerID"})
            if (!q.s(k).isEmpty() && !st.users.containsKey(q.s(k))) throw new Fail("Unknown " + k + " " + q.s(k));
        p.issuerId = q.s("IssuerID");
        p.reviewerId = q.s("ReviewerID");
        List<byte[]> jpegs = new ArrayList<>();
        for (String s : split(q.s("Photos"))) {
            if (s.isBlank()) continue;
            // Every photo must decode and pass Pdf.jpegInfo; the images are then bound into a
            // single PDF.
            byte[] b = base64(s.trim());
            try { Pdf.jpegInfo(b); } catch (IllegalArgumentException e) { throw new Fail("The photo of the paper permit must be a JPEG image"); }
            jpegs.add(b);
        }
        if (jpegs.isEmpty()) throw new Fail("Add a photo of the paper permit");
        p.created = LocalDateTime.now().withNano(0);
        p.status = PHYSICAL;
        p.id = st.nextPermit++;
        // The PDF is stored among the documents as permit-<id> and linked from detail().
        p.pdf = "permit-" + p.id;
        st.docs.put(p.pdf, Pdf.fromJpegs(jpegs));
        st.permits.put(p.id, p);
        // The logged role comes from RoleType or the user's first role, and the same JPEGs are
        // also stored as photos of this entry.
        Log e = log(p, u, role(q, u), PHYSICAL, "Paper permit No " + no + " recorded");
        for (byte[] b : jpegs) e.photos.add(st.storePhoto(b));
        return ok("Physical permit No " + no + " recorded. Permit ID " + p.id, "PermitID", String.valueOf(p.id));
    }

    /** The form fields of method 8; on a re-submission a field not sent keeps its value. */
    private void fillForm(Permit p, Q q, User u, boolean isNew) {
        // On a new permit, PermitType, WorkTypeID, ControlRoomID and both times are required.
        // Other fields change only when sent, and Location and the job description must end
        // non-empty either way.
        if (isNew || q.has("PermitType")) p.type = permitType(q.s("PermitType"));
        if (isNew || q.has("WorkTypeID")) {
            if (State.find(st.workTypes, "WorkTypeID", q.s("WorkTypeID")) == null) throw new Fail("Choose a work type");
            p.workTypeId = q.s("WorkTypeID");
        }
        if (isNew || q.has("ControlRoomID")) {
            if (State.find(st.rooms, "ControlRoomID", q.s("ControlRoomID")) == null) throw new Fail("Choose a control room");
            p.roomId = q.s("ControlRoomID");
        }
        String dept = q.s("DepartmentID");
        // A department of 0 or blank keeps the current one, or takes the user's department on a
        // new permit.
        if (!dept.isEmpty() && !dept.equals("0")) {
            if (State.find(st.departments, "DepartmentID", dept) == null) throw new Fail("Unknown department " + dept);
            p.deptId = dept;
        } else if (isNew) p.deptId = u.departmentId;
        if (q.has("Location")) p.location = q.s("Location");
        if (p.location.isEmpty()) throw new Fail("Enter the location of the work");
        boolean coords = false;
        // Coordinates count only if both parse and neither is zero. Otherwise a new permit takes
        // them from the seeded location named by the first '|' part of Location, if there is one.
        try { coords = Double.parseDouble(q.s("Lat")) != 0 && Double.parseDouble(q.s("Lng")) != 0; } catch (NumberFormatException ignored) { }
        if (coords) { p.lat = q.s("Lat"); p.lng = q.s("Lng"); }
        else if (isNew) {
            JsonObject loc = State.find(st.locations, "Location", p.location.split("\\|")[0]);
            if (loc != null) { p.lat = State.str(loc, "Lat"); p.lng = State.str(loc, "Lng"); }
        }
        if (q.has("ExpireIn")) p.expireIn = q.s("ExpireIn");
        // A blank JobID is stored as 0.
        if (q.has("JobID")) p.jobId = q.s("JobID").isEmpty() ? "0" : q.s("JobID");
        if (q.has("JobDescription")) p.jobDesc = q.s("JobDescription");
        // With no description, the job in the work type's Job list whose JobID matches supplies
        // one.
        if (p.jobDesc.isEmpty()) {
            for (JsonElement j : State.array(State.find(st.workTypes, "WorkTypeID", p.workTypeId), "Job"))
                if (State.str(j.getAsJsonObject(), "JobID").equals(p.jobId)) p.jobDesc = State.str(j.getAsJsonObject(), "JobDescription");
        }
        if (p.jobDesc.isEmpty()) throw new Fail("Enter the job description");
        if (q.has("NearestCngPngID")) p.cngId = q.s("NearestCngPngID");
        if (q.has("NearestHospitalMobNo")) p.hospital = q.s("NearestHospitalMobNo");
        if (q.has("Comments")) p.comments = q.s("Comments");
        if (isNew || q.has("StartDateTime")) p.start = dateTime(q.s("StartDateTime"), "Start date and time");
        if (isNew || q.has("EndDateTime")) p.end = dateTime(q.s("EndDateTime"), "End date and time");
        // Checked after merging, so a re-submission that changes only one time is compared with
        // the other time it kept; the end must be strictly later.
        if (!p.end.isAfter(p.start)) throw new Fail("The end must be after the start");
        // The team is replaced only when StcNo is sent.
        if (q.has("StcNo")) p.team = team(q);
    }

    private static Permit copyForm(Permit from, Permit to) {
        // Copies only the form fields; status, answers, log, people and IDs stay as they are on
        // the target. The team list is shared, not duplicated.
        to.type = from.type; to.workTypeId = from.workTypeId; to.roomId = from.roomId; to.deptId = from.deptId;
        to.location = from.location; to.lat = from.lat; to.lng = from.lng; to.expireIn = from.expireIn;
        to.jobDesc = from.jobDesc; to.jobId = from.jobId; to.cngId = from.cngId; to.hospital = from.hospital;
        to.comments = from.comments; to.start = from.start; to.end = from.end; to.team = from.team;
        return to;
    }

    private static LocalDateTime dateTime(String s, String what) {
        try {
            // Month first, lenient on digit counts: both 12/31/2025 9:30 and 12/31/2025 09:30
            // parse.
            return LocalDateTime.parse(s, MDYHM_IN);
        } catch (DateTimeParseException e) {
            throw new Fail(what + " must be given as MM/dd/yyyy HH:mm");
        }
    }

    private List<Member> team(Q q) {
        // Parallel lists matched by index; an entry missing from a shorter list gives an empty
        // value.
        String[] stc = split(q.s("StcNo")), ids = split(q.s("TeamMemberID")), img = split(q.s("StcImage")), names = split(q.s("MemberName"));
        List<Member> out = new ArrayList<>();
        for (int i = 0; i < stc.length; i++) {
            if (stc[i].isBlank()) continue;
            String no = stc[i].trim(), id = i < ids.length ? ids[i].trim() : "";
            // A registered user is taken by ID when the STC numbers agree; otherwise the users are
            // searched by STC number in any case.
            User reg = st.users.get(id);
            if (reg == null || !reg.stcNo.equalsIgnoreCase(no))
                reg = st.users.values().stream().filter(x -> x.stcNo.equalsIgnoreCase(no)).findFirst().orElse(null);
            Member m;
            // A registered member is built from the user's record; an unregistered one keeps the
            // sent number, ID and name.
            if (reg != null) m = State.member(reg);
            else {
                m = new Member();
                m.stcNo = no;
                m.memberId = id;
                m.name = i < names.length ? names[i].trim() : "";
            }
            String image = i < img.length ? optionalPhoto(img[i]) : "";
            // A readable image sent here replaces the member's image; an unreadable one is
            // ignored.
            if (!image.isEmpty()) m.image = image;
            out.add(m);
        }
        return out;
    }

    // ---------------------------------------------------------------- permits: views (9, 10, 11)

    private static LocalDate day(Q q, String k) {
        // A month-first day; a blank field means no bound.
        if (q.s(k).isEmpty()) return null;
        try { return LocalDate.parse(q.s(k), MDY_IN); } catch (DateTimeParseException e) { throw new Fail(k + " must be MM/dd/yyyy"); }
    }

    /** Requester: own permits; the others: permits of ControlRoomID, or of all their rooms when it is absent. */
    private List<Permit> view(Q q, User u, String role) {
        LocalDate from = day(q, "fromdate"), to = day(q, "todate");
        String room = q.s("ControlRoomID");
        List<String> rooms;
        // ControlRoomID blank or 0 means all of the user's rooms; a named room must be one of
        // them.
        if (room.isEmpty() || room.equals("0")) rooms = u.rooms;
        else if (u.rooms.contains(room)) rooms = List.of(room);
        else throw new Fail(roomName(room).isEmpty() ? "Unknown control room " + room : roomName(room) + " is not one of your control rooms");
        List<Permit> out = new ArrayList<>();
        for (Permit p : st.permits.values()) {
            LocalDate c = p.created.toLocalDate();
            // Both bounds are inclusive on the creation date.
            if ((from != null && c.isBefore(from)) || (to != null && c.isAfter(to))) continue;
            // A requester sees their own permits in any room. Staff see permits in the chosen
            // rooms, except that a reviewer who opted out of a permit no longer sees it.
            boolean mine = role.equals("Requester") ? u.id.equals(p.requesterId)
                    : rooms.contains(p.roomId) && !(role.equals("Reviewer") && p.optedOut.contains(u.id));
            if (mine) out.add(p);
        }
        return out;
    }

    /** A permit in the list of a status; a reviewer's Pending (New Request) also holds those pending with that reviewer. */
    private static boolean listed(Permit p, String status, String role, User u) {
        // A reviewer's Pending therefore includes Pending With Reviewer permits assigned to them,
        // which are also counted under PendingWithReviewer.
        return p.status.equals(status) || (role.equals("Reviewer") && status.equals(PENDING) && p.status.equals(PENDING_WR)
                && p.reviewers.contains(u.id));
    }

    private List<Map<String, Object>> counts(Q q) {
        User u = user(q);
        String role = role(q, u);
        List<Permit> v = view(q, u, role);
        Map<String, Object> r = row("Status", "1", "Response", "");
        String[][] keys = {{"Pending", PENDING}, {"Approved", APPROVED}, {"Rejected", REJECTED}, {"Suspended", SUSPENDED},
                {"Revoked", REVOKED}, {"PendingRevoked", PENDING_REVOKED}, {"PendingWithReviewer", PENDING_WR},
                {"RejectedbyReviewer", REJECTED_BR}, {"ApprovedbyReviewer", APPROVED_BR}, {"WorkinProgress", WIP},
                {"AwaitingApprovalforCompletion", AAFC}, {"Complete", COMPLETE}, {"AwaitingExtension", AE},
                {"AwaitingExtension1stApproved", AE1}, {"PhysicalPermit", PHYSICAL}};
        // Each count uses listed(), as method 10 does, so a count equals the length of the list
        // for that status.
        for (String[] k : keys) r.put(k[0], String.valueOf(v.stream().filter(p -> listed(p, k[1], role, u)).count()));
        // Counts permits awaiting completion approval that have completion reviewers assigned.
        r.put("CompletionReviewByReviewer", String.valueOf(v.stream().filter(p -> p.status.equals(AAFC) && !p.completionReviewers.isEmpty()).count()));
        return List.of(r);
    }

    private List<Map<String, Object>> permitList(Q q) {
        User u = user(q);
        // The status may arrive in any case, with spaces or %20, or with no spaces at all.
        String want = status(q.req("permitStatus", "permitStatus is missing"));
        if (want == null) throw new Fail("Unknown permit status '" + q.s("permitStatus") + "'");
        String role = role(q, u);
        List<Map<String, Object>> rows = view(q, u, role).stream().filter(p -> listed(p, want, role, u))
                .sorted(Comparator.comparing((Permit p) -> p.created).reversed()).map(this::listRow).collect(Collectors.toList());
        return list(rows, "No " + want + " permits found for the chosen period");
    }

    private String extTypeName(Permit p) {
        // The extension type is looked up among those of the permit's Hot or Cold kind.
        return State.str(State.find(State.list(st.extensionTypes, p.type), "ExtensionTypeID", p.extTypeId), "ExtensionType");
    }

    private Map<String, Object> listRow(Permit p) {
        // A paper permit has a null requesterId and is looked up as "". When no user comes back,
        // the typed requester name, contractor and person count are used and the category is
        // Physical.
        User req = st.users.get(p.requesterId == null ? "" : p.requesterId);
        return row("PermitID", String.valueOf(p.id), "PermitType", p.type, "Location", p.location, "IsReinitiated", p.isReinit,
                "ExtensionStatus", p.extStatus, "Requester", req == null ? p.requesterName : req.name,
                "ControlRoom", roomName(p.roomId), "WorkType", wtName(p.workTypeId),
                "Vendor", req == null ? p.contractor : parent(req), "PermitStatus", p.status,
                "Category", req == null ? "Physical" : "Online", "WorkPermitNo", p.permitNo, "Issuer", userName(p.issuerId),
                "Reviewer", userName(p.reviewerId), "NoOfPerson", req == null ? p.noOfPerson : String.valueOf(p.team.size()),
                "ProbableStartDate", fmt(p.start), "ProbableEndDate", fmt(p.end));
    }

    private Map<String, Object> detail(Permit p) {
        User req = st.users.get(p.requesterId == null ? "" : p.requesterId);
        JsonObject room = State.find(st.rooms, "ControlRoomID", p.roomId);
        JsonObject cng = State.find(st.cngStations, "CngStationID", p.cngId);
        List<Map<String, Object>> team = new ArrayList<>();
        for (Member m : p.team)
            team.add(row("StcNo", m.stcNo, "TeamMember", m.name, "TeamMemberID", m.memberId, "StcImage", url(m.image),
                    "StartDate", m.start, "EndDate", m.end));
        List<Map<String, Object>> log = new ArrayList<>();
        // Each entry's photos are listed newest first, and its Photo field holds the latest one.
        for (Log e : p.log) {
            Map<String, Object> r = row("ResponseID", String.valueOf(e.id), "RespondByName", e.byName, "RoleType", e.role,
                    "PermitStatus", e.status, "WorkStatus", e.workStatus, "ExtensionStatus", e.extStatus, "Remarks", e.remarks,
                    "RespondOn", fmt(e.at), "Lat", e.lat, "Lng", e.lng,
                    "Photo", e.photos.isEmpty() ? "" : url(e.photos.get(e.photos.size() - 1)));
            if (!e.photos.isEmpty()) {
                List<Map<String, Object>> ph = new ArrayList<>();
                for (int i = e.photos.size() - 1; i >= 0; i--) ph.add(row("Img", url(e.photos.get(i))));
                r.put("PermitResponsePhotos", ph);
            }
            log.add(r);
        }
        if (log.isEmpty())  // never empty: the request itself
            log.add(row("ResponseID", "0", "RespondByName", req == null ? p.requesterName : req.name, "RoleType", "Requester",
                    "PermitStatus", PENDING, "WorkStatus", "", "ExtensionStatus", "", "Remarks", p.comments,
                    "RespondOn", fmt(p.created), "Lat", p.lat, "Lng", p.lng, "Photo", ""));
        Map<String, Object> d = row("Status", "1", "Response", "");
        d.putAll(listRow(p));
        // These fields are merged after listRow's fields. chList stays empty for a paper permit,
        // which has no requester.
        d.putAll(row("WorkStatus", p.workStatus, "WorkTypeID", p.workTypeId, "ControlRoomID", p.roomId,
                "DepartmentID", p.deptId, "Department", deptName(p.deptId), "JobDescription", p.jobDesc, "JobID", p.jobId,
                "EccMobileNo", State.str(room, "EccMobileNo"), "NearestHospitalMobNo", p.hospital, "Comments", p.comments,
                "RequesterMobNo", req == null ? "" : req.mobile, "RequesterAgency", req == null ? p.contractor : parent(req),
                "Lat", p.lat, "Lng", p.lng,
                "ApprovalAuthority", State.str(st.settings, "ApprovalAuthority"), "ExtensionType", extTypeName(p),
                "ExtensionStart", fmt(p.extStart), "ExtensionEnd", fmt(p.extEnd),
                "PDF", p.pdf.isEmpty() ? "" : "http://" + host + "/docs/" + p.pdf + ".pdf", "ExpireIn", p.expireIn,
                "NearestCngPngID", p.cngId, "NearestCngPng", cng != null ? State.str(cng, "CngStation") : State.str(room, "NearestCngPngStation"),
                "chList", p.requesterId == null ? List.of() : chList(p.type, p.workTypeId, p), "Team", team, "PermitLog", log));
        return d;
    }

    // ---------------------------------------------------------------- permits: work (14, 15, 23, 19, 25)

    private List<Map<String, Object>> workLog(Q q) {
        User u = user(q);
        Permit p = permit(q);
        owner(u, p);
        // An unknown status gives null and ends in the final refusal.
        String target = status(q.req("PermitStatus", "PermitStatus is missing"));
        String notes = q.s("Notes"), msg;
        // From Approved, Work in Progress starts the work. From Work in Progress the same status
        // is a progress note, which must have text.
        if (WIP.equals(target) && p.status.equals(APPROVED)) {
            p.status = WIP;
            p.workStatus = WIP;
            msg = "Permit " + p.id + " started";
            if (notes.isEmpty()) notes = "Permit started";
        } else if (WIP.equals(target)) {
            in(p, WIP);
            if (notes.isEmpty()) throw new Fail("Write a progress note");
            msg = "Progress of permit " + p.id + " updated";
        } else if (AAFC.equals(target)) {
            // A close request is possible only during work; the issuer or the completion reviewers
            // then decide it.
            in(p, WIP);
            p.status = AAFC;
            msg = "Close request for permit " + p.id + " sent to the issuer";
        } else throw new Fail("The status " + q.s("PermitStatus") + " cannot be set here");
        // Logged with the requested status and the coordinates sent.
        Log e = log(p, u, "Requester", target, notes);
        e.lat = q.s("Lat");
        e.lng = q.s("lng");
        return ok(msg, "ResponseID", String.valueOf(e.id));
    }

    private List<Map<String, Object>> logPhoto(Q q) {
        User u = user(q);
        String rid = q.req("Responseid", "Responseid is missing");
        // Log IDs are searched across all permits, and only the entry's author may add a photo to
        // it.
        Log e = st.permits.values().stream().flatMap(p -> p.log.stream()).filter(x -> String.valueOf(x.id).equals(rid))
                .findFirst().orElseThrow(() -> new Fail("No log entry " + rid));
        if (!e.byId.equals(u.id)) throw new Fail("Only the author of log entry " + rid + " can add its photo");
        // The photo is required, undecodable Base64 refuses, and photos accumulate on the entry.
        String ref = photoRef(q.req("Photo", "No photo was sent"));
        e.photos.add(ref);
        return ok("Photo uploaded successfully");
    }

    private List<Map<String, Object>> suspend(Q q) {
        User u = user(q);
        Permit p = permit(q);
        String role = role(q, u);
        // Any staff role covering the permit's room may suspend it during approval, work,
        // extension or closing, and must give a reason.
        if (role.equals("Requester")) throw new Fail("A requester cannot suspend a permit");
        staff(u, p, role);
        in(p, APPROVED, WIP, AE, AE1, AAFC);
        String remarks = q.req("remarks", "Write the reason");
        p.status = SUSPENDED;
        log(p, u, role, SUSPENDED, remarks);
        return ok("Permit " + p.id + " is now " + SUSPENDED);
    }

    private List<Map<String, Object>> optOut(Q q) {
        User u = user(q);
        Permit p = permit(q);
        staff(u, p, "Reviewer");
        // A reviewer who has already opted out is refused.
        if (p.optedOut.contains(u.id)) throw new Fail("You have already opted out of permit " + p.id);
        p.optedOut.add(u.id);
        // The reviewer leaves both the reviewers and the completion reviewers of the permit.
        p.reviewers.remove(u.id);
        p.completionReviewers.remove(u.id);
        if (p.status.equals(PENDING_WR) && p.reviewers.isEmpty()) p.status = PENDING;   // back to the issuer
        // "Opt Out" is recorded only as the entry's status; it is not a permit status.
        log(p, u, "Reviewer", "Opt Out", q.s("Comments").isEmpty() ? "Opted out" : q.s("Comments"));
        return ok("You have opted out of permit " + p.id);
    }

    private List<Map<String, Object>> completionDecision(Q q) {
        User u = user(q);
        Permit p = permit(q);
        staff(u, p, "Issuer");
        String a = q.s("ApprovalStatus");
        // Here 1 accepts the completion and 2 rejects it.
        if (!a.equals("1") && !a.equals("2")) throw new Fail("ApprovalStatus must be 1 (accept) or 2 (reject)");
        in(p, AAFC, REVOKED, PENDING_REVOKED);
        String was = p.status;
        // A revoked or pending-revoked permit can only be accepted, which closes it as Complete.
        if (a.equals("2") && !was.equals(AAFC)) throw new Fail("A revoked permit can only be closed");
        p.status = a.equals("1") ? COMPLETE : WIP;
        if (a.equals("1")) p.workStatus = COMPLETE;
        // Either decision ends any completion review.
        p.completionReviewers.clear();
        log(p, u, "Issuer", p.status, q.s("Remarks"));
        return ok(a.equals("1") ? "Permit " + p.id + " closed" : "Completion rejected; permit " + p.id + " is back in progress");
    }

    // ---------------------------------------------------------------- extensions (17, 33, 24)

    private List<Map<String, Object>> askExtension(Q q) {
        User u = user(q);
        Permit p = permit(q);
        owner(u, p);
        in(p, WIP);
        // The type must be one defined for the permit's Hot or Cold kind.
        JsonObject t = State.find(State.list(st.extensionTypes, p.type), "ExtensionTypeID", q.s("ExtensionTypeID"));
        if (t == null) throw new Fail("Choose an extension type for a " + p.type + " permit");
        // The extension starts at the later of the current end and now. With end 14:00, now 12:30
        // and a 4-hour type it runs 14:00 to 18:00; with end 11:00 it runs 12:30 to 16:30.
        LocalDateTime start = p.end.isAfter(now()) ? p.end : now();
        p.extTypeId = q.s("ExtensionTypeID");
        p.extStart = start;
        p.extEnd = start.plusHours(t.get("Hours").getAsLong());
        p.extStatus = AE;
        p.status = AE;
        // A new request drops the officers assigned to an earlier one.
        p.officers.clear();
        Log e = log(p, u, "Requester", AE, q.s("remarks"));
        e.extStatus = AE;
        e.lat = q.s("Lat");
        e.lng = q.s("lng");
        return ok("Extension requested until " + fmt(p.extEnd));
    }

    private List<Map<String, Object>> assignOfficers(Q q) {
        User u = user(q);
        Permit p = permit(q);
        staff(u, p, "Issuer");
        in(p, AE);
        // ids() drops repeats, so the same officer sent twice counts once and is refused.
        List<String> ids = ids(q.s("AssignTo"));
        // Exactly two distinct users are required, and each must hold the Officer role.
        if (ids.size() != 2) throw new Fail("Choose two officers: one of your department and one of Fire & Safety");
        for (String id : ids) {
            User o = st.users.get(id);
            if (o == null || !o.hasRole("Officer")) throw new Fail("User " + id + " is not an officer");
        }
        p.officers.clear();
        p.officers.addAll(ids);
        String names = ids.stream().map(this::userName).collect(Collectors.joining(" and "));
        Log e = log(p, u, "Issuer", AE, "Extension request assigned to " + names + (q.s("comments").isEmpty() ? "" : ": " + q.s("comments")));
        e.extStatus = AE;
        return ok("Extension request of permit " + p.id + " assigned to " + names);
    }

    private List<Map<String, Object>> extensionDecision(Q q) {
        User u = user(q);
        Permit p = permit(q);
        String role = role(q, u), s = q.s("status");
        if (!s.equals("1") && !s.equals("2")) throw new Fail("status must be 1 (approve) or 2 (reject)");
        in(p, AE, AE1);
        // A user whose designation equals the configured ApprovalAuthority decides as an officer
        // even without the Officer role.
        boolean authority = !u.designationId.isEmpty() && u.designationId.equals(State.str(st.settings, "ApprovalAuthority"));
        // RoleType Issuer is checked first, so a user acting as issuer decides as issuer even with
        // that designation.
        if (role.equals("Issuer")) staff(u, p, role);
        else if (role.equals("Officer") || authority) {
            if (!u.rooms.contains(p.roomId)) throw new Fail("Permit " + p.id + " is not in your control rooms");
            // Once officers are assigned, only they may decide; before that, any officer of the
            // room may.
            if (!p.officers.isEmpty() && !p.officers.contains(u.id)) throw new Fail("This extension is assigned to other officers");
            role = "Officer";
        } else throw new Fail("Only an officer or the issuer decides on an extension");
        String msg;
        // Approval has two stages: an officer moves Awaiting Extension to
        // AwaitingExtension1stApproved, then the issuer applies the new end. A rejection at either
        // stage returns the permit to work with its old end.
        if (s.equals("2")) {
            p.status = WIP;
            p.extStatus = "Rejected";
            msg = "Extension rejected; permit " + p.id + " still ends " + fmt(p.end);
        } else if (role.equals("Officer")) {
            if (p.status.equals(AE1)) throw new Fail("An officer has already approved; the issuer decides now");
            p.status = AE1;
            p.extStatus = AE1;
            msg = "Extension approved; it now awaits the issuer's approval";
        } else {
            // The issuer cannot approve before an officer has.
            if (!p.status.equals(AE1)) throw new Fail("An officer must approve the extension first");
            // Only at this point does the permit's end move to the extension end.
            p.end = p.extEnd;
            p.status = WIP;
            p.extStatus = "Approved";
            msg = "Extension approved; permit " + p.id + " now ends " + fmt(p.end);
        }
        // The entry takes the message as its remarks, along with the resulting extension status.
        Log e = log(p, u, role, p.status, msg);
        e.extStatus = p.extStatus;
        return ok(msg);
    }

    // ---------------------------------------------------------------- reviewers (20, 32, 30, 31)

    private List<Map<String, Object>> people(Q q, String role, String dept) {
        String room = q.s("ControlRoomID");
        if (!room.isEmpty() && State.find(st.rooms, "ControlRoomID", room) == null) throw new Fail("Unknown control room " + room);
        // Method 20 passes a null department, so it needs a room. Method 32 passes a department,
        // possibly blank, and can list people across all rooms.
        if (room.isEmpty() && dept == null) throw new Fail("Choose a control room");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : st.users.values()) {
            // A user is listed when they hold the role, serve the room if one is given, and belong
            // to the department if one is given.
            if (!u.hasRole(role) || (!room.isEmpty() && !u.rooms.contains(room))) continue;
            if (dept != null && !dept.isEmpty() && !dept.equals(u.departmentId)) continue;
            rows.add(row("ContactID", u.id, "Name", u.name, "DepartmentID", u.departmentId, "Department", deptName(u.departmentId),
                    "Address", u.address, "Agency", parent(u),
                    "ControlRoom", room.isEmpty() ? u.rooms.stream().map(this::roomName).collect(Collectors.joining(", ")) : roomName(room),
                    "WorkType", u.workTypes.stream().map(this::wtName).collect(Collectors.joining(", ")),
                    "Issuer", u.hasRole("Issuer") ? "1" : "0"));
        }
        return list(rows, "No " + role.toLowerCase(Locale.ROOT) + "s found" + (room.isEmpty() ? "" : " for " + roomName(room))
                + (dept == null || dept.isEmpty() ? "" : " in " + deptName(dept)));
    }

    private List<Map<String, Object>> assign(Q q) {
        User u = user(q);
        Permit p = permit(q);
        String role = role(q, u);
        List<String> ids = ids(q.s("AssignTo"));
        // The caller cannot assign themselves.
        ids.remove(u.id);
        if (ids.isEmpty()) throw new Fail("Choose at least one reviewer");
        // Every target must be a reviewer; the caller and permit checks follow.
        for (String id : ids) {
            User r = st.users.get(id);
            if (r == null || !r.hasRole("Reviewer")) throw new Fail("User " + id + " is not a reviewer");
        }
        staff(u, p, role);
        // An issuer assigns only at Awaiting Approval for Completion. A reviewer may forward at
        // that stage, during approval or work, or while the permit is pending with reviewers.
        if (role.equals("Issuer")) in(p, AAFC);
        else if (role.equals("Reviewer")) {
            if (p.optedOut.contains(u.id)) throw new Fail("You have opted out of permit " + p.id);
            in(p, AAFC, APPROVED, WIP, PENDING_WR);
        } else throw new Fail("Only an issuer or a reviewer assigns reviewers");
        // At the completion stage targets join the completion reviewers, otherwise the reviewers.
        // Existing entries are not repeated, and the status is not changed here.
        List<String> to = p.status.equals(AAFC) ? p.completionReviewers : p.reviewers;
        for (String id : ids) if (!to.contains(id)) to.add(id);
        // Being assigned again cancels an earlier opt-out.
        p.optedOut.removeAll(ids);
        String names = ids.stream().map(this::userName).collect(Collectors.joining(", "));
        String what = role.equals("Issuer") ? "Completion review assigned to " : "Forwarded to ";
        Log e = log(p, u, role, p.status, what + names + (q.s("comments").isEmpty() ? "" : ": " + q.s("comments")));
        if (!q.s("photo").isEmpty()) e.photos.add(photoRef(q.s("photo")));
        return ok("Permit " + p.id + " assigned to " + names);
    }

    private List<Map<String, Object>> reviewDecision(Q q) {
        User u = user(q);
        Permit p = permit(q);
        staff(u, p, "Reviewer");
        if (p.optedOut.contains(u.id)) throw new Fail("You have opted out of permit " + p.id);
        String a = q.s("ApprovalStatus");
        // Here 1 approves and 0 rejects, unlike the 1 and 2 of methods 24 and 25.
        if (!a.equals("1") && !a.equals("0")) throw new Fail("ApprovalStatus must be 1 (approve) or 0 (reject)");
        String logged, msg;
        // At the completion stage PermitStatus decides. Complete closes the work and clears the
        // completion reviewers; Awaiting Approval for Completion leaves the decision to the
        // issuer.
        if (p.status.equals(AAFC)) {
            String target = status(q.s("PermitStatus"));
            if (!COMPLETE.equals(target) && !AAFC.equals(target)) throw new Fail("PermitStatus must be Complete or Awaiting Approval for Completion");
            p.status = target;
            if (target.equals(COMPLETE)) {
                p.workStatus = COMPLETE;
                p.completionReviewers.clear();
            }
            logged = target;
            // ApprovalStatus changes only the message here; the new status comes from
            // PermitStatus.
            msg = a.equals("1") ? "Completion approved; permit " + p.id + " is " + target : "Completion rejected; permit " + p.id + " awaits the issuer";
        } else {
            in(p, APPROVED, WIP);   // a review of a permit at work: recorded, the status stays
            logged = a.equals("1") ? APPROVED : REJECTED;
            msg = "Review of permit " + p.id + " recorded";
        }
        // The deciding reviewer becomes the permit's reviewer in every case.
        p.reviewerId = u.id;
        Log e = log(p, u, "Reviewer", logged, q.s("Remarks"));
        // An optional photo is attached to the log entry.
        if (!q.s("photo").isEmpty()) e.photos.add(photoRef(q.s("photo")));
        return ok(msg);
    }
}
