/*
 * Stand-in for the app's real backend, which can't be had here.
 * This file holds the in-memory state: look-up tables, users, permits, logs and stored files,
 * loaded fresh from the seed file (stubs/seed.json) at every start.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;

final class State {

    static final class User {
        String id, userName, email, password, mobile, name, fatherName = "", bloodGroup = "", address = "";
        String designationId = "", departmentId = "", employeeType = "Employee", parentId = "";
        String stcNo = "", photo = "", stcImage = "", isFirst = "1";
        LocalDate stcStart, stcEnd, registered = LocalDate.now();
        List<String> workTypes = new ArrayList<>(), rooms = new ArrayList<>(), roles = new ArrayList<>();

        boolean hasRole(String role) {
            return roles.stream().anyMatch(r -> r.equalsIgnoreCase(role));
        }
    }

    static final class Member { String stcNo = "", name = "", memberId = "", image = "", start = "", end = ""; }

    static final class Answer { String optionId, photo = ""; }

    /** An issuer's or reviewer's answer to one checklist question. */
    static final class Resp { String itemId, option, byName, role, photo = ""; LocalDateTime at; }

    static final class Log {
        int id;
        String byId = "", byName = "", role = "", status = "", workStatus = "", extStatus = "", remarks = "";
        String lat = "", lng = "";
        LocalDateTime at;
        final List<String> photos = new ArrayList<>();
    }

    static final class Permit {
        int id;
        String type, workTypeId, roomId, deptId = "", location = "", lat = "0", lng = "0", expireIn = "";
        String jobDesc = "", jobId = "0", cngId = "0", hospital = "", comments = "";
        LocalDateTime start, end, created;
        String requesterId;                       // null for a paper permit
        String status = "Pending", workStatus = "", isReinit = "0";
        List<Member> team = new ArrayList<>();
        Map<String, Answer> answers = new LinkedHashMap<>();
        final List<Resp> responses = new ArrayList<>();
        final List<Log> log = new ArrayList<>();
        String extTypeId = "", extStatus = "";
        LocalDateTime extStart, extEnd;
        final List<String> officers = new ArrayList<>(), reviewers = new ArrayList<>(), completionReviewers = new ArrayList<>();
        final Set<String> optedOut = new HashSet<>();
        String issuerId = "", reviewerId = "";
        String permitNo = "", contractor = "", requesterName = "", noOfPerson = "", pdf = "";
    }

    // look-ups, as in the seed
    final List<JsonObject> designations, departments, vendors, cngStations, workTypes, rooms, locations;
    final JsonObject extensionTypes, checklists, settings;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Permit> permits = new TreeMap<>();
    final Map<String, byte[]> photos = new HashMap<>(), docs = new HashMap<>();
    int nextPermit = 101, nextLog = 1, nextUser = 1, nextPhoto = 1;

    State(Path seedFile) {
        JsonObject s;
        try {
            s = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("cannot read seed " + seedFile, e);
        }
        designations = list(s, "designations");
        departments = list(s, "departments");
        vendors = list(s, "vendors");
        cngStations = list(s, "cngStations");
        workTypes = list(s, "workTypes");
        rooms = list(s, "controlRooms");
        locations = list(s, "locations");
        extensionTypes = s.getAsJsonObject("extensionTypes");
        checklists = s.getAsJsonObject("checklists");
        settings = s.has("settings") ? s.getAsJsonObject("settings") : new JsonObject();
        LocalDate today = LocalDate.now();
        for (JsonObject o : list(s, "users")) {
            User u = new User();
            u.id = str(o, "ContactID");
            u.userName = str(o, "UserName");
            u.email = str(o, "EmailID");
            u.password = str(o, "password");
            u.mobile = str(o, "MobileNo");
            u.name = str(o, "name");
            u.fatherName = str(o, "FatherName");
            u.bloodGroup = str(o, "BloodGroup");
            u.address = str(o, "Address");
            u.designationId = str(o, "DesignationID");
            u.departmentId = str(o, "DepartmentID");
            u.employeeType = str(o, "EmployeeType");
            u.parentId = str(o, "ParentID");
            u.stcNo = str(o, "StcNo");
            u.isFirst = str(o, "IsFirst");
            u.workTypes = strings(o, "WorkTypeIDs");
            u.rooms = strings(o, "ControlRoomIDs");
            u.roles = strings(o, "RoleType");
            if (o.has("stcStartDays")) u.stcStart = today.plusDays(o.get("stcStartDays").getAsInt());
            if (o.has("stcEndDays")) u.stcEnd = today.plusDays(o.get("stcEndDays").getAsInt());
            if (o.has("registeredDays")) u.registered = today.plusDays(o.get("registeredDays").getAsInt());
            users.put(u.id, u);
            nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        for (JsonObject o : list(s, "permits")) {
            Permit p = new Permit();
            p.id = o.get("PermitID").getAsInt();
            p.type = str(o, "PermitType");
            p.workTypeId = str(o, "WorkTypeID");
            p.roomId = str(o, "ControlRoomID");
            p.deptId = str(o, "DepartmentID");
            p.location = str(o, "Location");
            p.lat = str(o, "Lat");
            p.lng = str(o, "Lng");
            p.expireIn = str(o, "ExpireIn");
            p.jobDesc = str(o, "JobDescription");
            p.jobId = str(o, "JobID");
            p.cngId = str(o, "NearestCngPngID");
            p.hospital = str(o, "NearestHospitalMobNo");
            p.comments = str(o, "Comments");
            p.created = now.plusHours(o.get("createdHours").getAsInt());
            p.start = now.plusHours(o.get("startHours").getAsInt());
            p.end = now.plusHours(o.get("endHours").getAsInt());
            p.requesterId = userByName(str(o, "requester")).id;
            p.status = str(o, "PermitStatus");
            p.workStatus = str(o, "WorkStatus");
            p.issuerId = o.has("issuer") ? userByName(str(o, "issuer")).id : "";
            for (String r : strings(o, "assignedReviewers")) p.reviewers.add(userByName(r).id);
            for (String m : strings(o, "team")) p.team.add(member(userByName(m)));
            for (JsonObject a : list(o, "answers")) {
                Answer an = new Answer();
                an.optionId = str(a, "OptionID");
                p.answers.put(str(a, "CCheckListID"), an);
            }
            for (JsonObject l : list(o, "log")) {
                User by = userByName(str(l, "user"));
                Log e = newLog(by, str(l, "role"), str(l, "remarks"));
                e.at = now.plusHours(l.get("hours").getAsInt());
                e.status = str(l, "status");
                e.workStatus = str(l, "workStatus");
                p.log.add(e);
            }
            permits.put(p.id, p);
            nextPermit = Math.max(nextPermit, p.id + 1);
        }
    }

    User userByName(String userName) {
        for (User u : users.values()) if (u.userName.equalsIgnoreCase(userName)) return u;
        throw new IllegalStateException("seed names unknown user " + userName);
    }

    Log newLog(User by, String role, String remarks) {
        Log e = new Log();
        e.id = nextLog++;
        e.byId = by == null ? "" : by.id;
        e.byName = by == null ? "" : by.name;
        e.role = role;
        e.remarks = remarks == null ? "" : remarks;
        e.at = LocalDateTime.now().withNano(0);
        return e;
    }

    /** A team member taken from a registered user. */
    static Member member(User u) {
        Member m = new Member();
        m.stcNo = u.stcNo;
        m.name = u.name;
        m.memberId = u.id;
        m.image = u.stcImage;
        m.start = u.stcStart == null ? "" : Api.DMY.format(u.stcStart);
        m.end = u.stcEnd == null ? "" : Api.DMY.format(u.stcEnd);
        return m;
    }

    String storePhoto(byte[] jpeg) {
        String name = "p" + (nextPhoto++);
        photos.put(name, jpeg);
        return name;
    }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) if (str(o, key).equalsIgnoreCase(value.trim())) return o;
        return null;
    }

    static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
