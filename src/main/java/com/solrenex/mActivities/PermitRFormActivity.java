/*
 * Collects a new permit request and, once it validates, prepares the checklist and the request
 * parameters before opening the checklist screen. On start it loads the work types and
 * departments; picking a work type loads that type's control rooms; the search button adds team
 * members one STC number at a time. Every server call goes through call, which adds the key, shows
 * the spinner and passes the Data array on only when Status is "1". The three name-to-id maps are
 * shared state: the dropdowns show their keys, while validation and the stored parameters look up
 * ids in them.
 */
package com.solrenex.mActivities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solrenex.R;
import com.solrenex.mModels.CheckListInfoModel;
import com.solrenex.mModels.CheckListModel;
import com.solrenex.mModels.CheckListOptionsModel;
import com.solrenex.mModels.Team;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.CustomDateTimePicker;
import com.solrenex.mUtils.DateUtils;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The form of a new permit request: permit type, work type, control room, department, location,
 * expiry, job description, start and end, and the team by STC number. Next loads the checklist of
 * the permit type and work type (method 7), stores it and the method 8 parameters, and opens
 * CheckListNewActivity, which sends them together with the answers.
 */
public class PermitRFormActivity extends AppCompatActivity {

    Context context;
    /**
     * Only this button is read: when it is not checked, the permit type is Cold.
     */
    RadioButton permit_type_hot;
    AutoCompleteTextView work_type, control_room, department, expirein;
    EditText location, job_description, stc_no;
    TextInputEditText permit_start_datetime, permit_end_datetime;
    ProgressBar loadingView;
    /**
     * Name to id, so the dropdowns show names and the request sends ids.
     */
    TreeMap<String, String> worktypemap = new TreeMap<>();
    TreeMap<String, String> controlroommap = new TreeMap<>();
    TreeMap<String, String> departmentmap = new TreeMap<>();
    /**
     * Shown as they are in the Expire In dropdown and sent as the ExpireIn text, not as an id.
     */
    String[] expireinarr = {"24X7 daily fixed timing", "24X7 blanket", "08 hours"};
    /**
     * Members added by STC number. TeamAdapter shows and removes them, and submitForm joins them
     * into the request.
     */
    ArrayList<Team> teamList = new ArrayList<>();
    TeamAdapter teamAdapter;
    /**
     * The device's last known position, sent as the permit's position. "0.0" when none is known.
     */
    String latitude = "0.0";
    String longitude = "0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit_r_form);
        context = PermitRFormActivity.this;
        permit_type_hot = findViewById(R.id.permit_type_hot);
        work_type = findViewById(R.id.work_type);
        control_room = findViewById(R.id.control_room);
        department = findViewById(R.id.department);
        expirein = findViewById(R.id.expirein);
        location = findViewById(R.id.location);
        job_description = findViewById(R.id.job_description);
        stc_no = findViewById(R.id.stc_no);
        permit_start_datetime = findViewById(R.id.permit_start_datetime);
        permit_end_datetime = findViewById(R.id.permit_end_datetime);
        loadingView = findViewById(R.id.loadingView);
        findViewById(R.id.back_id).setOnClickListener(v -> finish());

        RecyclerView team_recyclerview = findViewById(R.id.team_recyclerview);
        team_recyclerview.setLayoutManager(new LinearLayoutManager(context));
        // TeamAdapter reads teamList directly, so after each change notifyDataSetChanged is what
        // refreshes the list.
        teamAdapter = new TeamAdapter();
        team_recyclerview.setAdapter(teamAdapter);

        dropDown(expirein, expireinarr);
        // The three server-backed dropdowns start empty and get their adapters replaced with map
        // keys when each list arrives.
        dropDown(work_type, new String[0]);
        dropDown(control_room, new String[0]);
        dropDown(department, new String[0]);
        // A new work type has other control rooms, so the room picked before is cleared.
        work_type.setOnItemClickListener((parent, view, position, id) -> {
            // Clears any error checkEmpty set on this field.
            work_type.setError(null);
            control_room.setText("");
            // The map is replaced as well, so checkEmpty rejects every room name until the new
            // list is loaded and a room is picked.
            controlroommap = new TreeMap<>();
            dropDown(control_room, new String[0]);
            // Runs after the field already holds the picked name, so control_room_List finds that
            // name's id.
            control_room_List();
        });
        control_room.setOnItemClickListener((parent, view, position, id) -> control_room.setError(null));
        department.setOnItemClickListener((parent, view, position, id) -> department.setError(null));
        expirein.setOnItemClickListener((parent, view, position, id) -> expirein.setError(null));

        dateTimePicker(permit_start_datetime);
        dateTimePicker(permit_end_datetime);

        findViewById(R.id.searchbutton).setOnClickListener(v -> {
            if (stc_no.getText().toString().trim().length() == 0) {
                stc_no.requestFocus();
                stc_no.setError("Please Enter STC Number");
            } else if (CheckInternetUtil.isConnected(context)) {
                team_member();
            } else {
                DialogUtil.showNoInternetDialog(context);
            }
        });
        // Validation runs before the connection check, so an offline user still sees which field
        // is missing.
        findViewById(R.id.next).setOnClickListener(v -> {
            if (checkEmpty()) {
                if (CheckInternetUtil.isConnected(context)) {
                    checklist_List();
                } else {
                    DialogUtil.showNoInternetDialog(context);
                }
            }
        });

        // Without location permission the task fails and the position stays "0.0".
        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, lastLocation -> {
            // A successful task can still give null when the device has no last known location.
            if (lastLocation != null) {
                latitude = String.valueOf(lastLocation.getLatitude());
                longitude = String.valueOf(lastLocation.getLongitude());
            }
        });

        // Control rooms are not loaded here, because their request needs a work type id.
        if (CheckInternetUtil.isConnected(context)) {
            work_type_List();
            department_List();
        } else {
            DialogUtil.showNoInternetDialog(context);
        }
    }

    /**
     * The field lists all entries on touch, without typing.
     */
    private void dropDown(AutoCompleteTextView view, String[] items) {
        view.setThreshold(0);
        // Calling dropDown again replaces the adapter; this is how lists loaded later reach the
        // field.
        view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        view.setOnTouchListener((View v, MotionEvent event) -> {
            view.showDropDown();
            // Returning false lets the touch go on to the field, so focus and the cursor still
            // work.
            return false;
        });
    }

    /**
     * A date-time dialog writing "MM/dd/yyyy HH:mm" into the field, the form method 8 expects.
     */
    private void dateTimePicker(TextInputEditText field) {
        CustomDateTimePicker picker = new CustomDateTimePicker(this, new CustomDateTimePicker.ICustomDateTimeListener() {
            @Override
            public void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
                              String monthShortName, int monthNumber, int day, String weekDayFullName, String weekDayShortName,
                              int hour24, int hour12, int min, int sec, String AM_PM) {
                // checkEmpty parses the text back with this same pattern, so the two patterns must
                // stay in step.
                field.setText(new SimpleDateFormat("MM/dd/yyyy HH:mm").format(dateSelected));
            }

            @Override
            public void onCancel() {
            }
        });
        picker.set24HourFormat(true);
        picker.setDate(Calendar.getInstance());
        picker.setMaxDate(true);
        field.setOnClickListener(v -> picker.showDialog(false));
    }

    /**
     * Sends a GET to mobilelistener.aspx. onData gets the Data array when Status is "1"; otherwise
     * the server's Response is shown.
     */
    private void call(RequestParams params, OnData onData) {
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?";
        // Every call carries the API key under "v". The params object passed in is changed in
        // place.
        params.put("v", AppApiKey.getAPIKey());
        loadingView.setVisibility(View.VISIBLE);
        Constants.getClient().get(context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingView.setVisibility(View.GONE);
                try {
                    JSONArray Data = new JSONObject(new String(responseBody, StandardCharsets.UTF_8)).getJSONArray("Data");
                    // Only the first element carries Status and Response. On "1" the whole array
                    // goes to onData, which reads the rows itself.
                    if (Data.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        onData.onData(Data);
                    } else {
                        DialogUtil.showDialogOK(null, Data.getJSONObject(0).getString("Response"), context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingView.setVisibility(View.GONE);
                DialogUtil.showToast("No response from Server", context, false);
            }
        });
    }

    /**
     * Lets each caller parse Data in a lambda that may throw checked exceptions; call catches
     * them.
     */
    interface OnData {
        void onData(JSONArray Data) throws Exception;
    }

    private void work_type_List() {
        RequestParams params = new RequestParams();
        params.put("method", "1");
        // Sent with userid "0" rather than the signed-in user's id, as the control room list is.
        params.put("userid", "0");
        call(params, Data -> {
            // Each reply builds a fresh map. TreeMap sorts the names, so the dropdown lists them
            // alphabetically, and a repeated name keeps the id of its last row.
            worktypemap = new TreeMap<>();
            for (int i = 0; i < Data.length(); i++) {
                worktypemap.put(Data.getJSONObject(i).getString("WorkType"), Data.getJSONObject(i).getString("WorkTypeID"));
            }
            dropDown(work_type, worktypemap.keySet().toArray(new String[0]));
        });
    }

    private void control_room_List() {
        RequestParams params = new RequestParams();
        params.put("method", "2");
        params.put("worktypeid", worktypemap.get(work_type.getText().toString()));
        params.put("userid", "0");
        call(params, Data -> {
            controlroommap = new TreeMap<>();
            for (int i = 0; i < Data.length(); i++) {
                controlroommap.put(Data.getJSONObject(i).getString("ControlRoom"), Data.getJSONObject(i).getString("ControlRoomID"));
            }
            dropDown(control_room, controlroommap.keySet().toArray(new String[0]));
        });
    }

    private void department_List() {
        RequestParams params = new RequestParams();
        params.put("method", "5");
        // The department list, unlike the work type and control room lists, is requested with the
        // signed-in user's id.
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        call(params, Data -> {
            departmentmap = new TreeMap<>();
            for (int i = 0; i < Data.length(); i++) {
                departmentmap.put(Data.getJSONObject(i).getString("DepartmentName"), Data.getJSONObject(i).getString("DepartmentID"));
            }
            dropDown(department, departmentmap.keySet().toArray(new String[0]));
        });
    }

    /**
     * Looks up the person with the typed STC number (method 6) and adds them to the team once.
     */
    private void team_member() {
        String stcNo = stc_no.getText().toString().trim();
        // Duplicates are caught here, case-insensitively, before any request is sent.
        for (Team team : teamList) {
            if (team.getStc_no().equalsIgnoreCase(stcNo)) {
                stc_no.setError("This team member is already added");
                return;
            }
        }
        RequestParams params = new RequestParams();
        params.put("method", "6");
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("stcno", stcNo);
        call(params, Data -> {
            // Only the first row is used, so the lookup is taken to return one person for an STC
            // number.
            JSONObject member = Data.getJSONObject(0);
            // The StcNo from the reply is stored, not the typed text, and later duplicate checks
            // compare against it.
            teamList.add(new Team("", member.getString("StcNo"), member.getString("TeamMember"), member.getString("TeamMemberID"),
                    member.getString("StcImage"), member.getString("StartDate"), member.getString("EndDate")));
            teamAdapter.notifyDataSetChanged();
            // The field is cleared only on success, so a number the server rejects stays in the
            // field to be corrected.
            stc_no.setText("");
            stc_no.setError(null);
        });
    }

    /**
     * Checks the fields in screen order and stops at the first one missing.
     */
    private boolean checkEmpty() {
        // The text must be a key of the loaded map, not merely non-empty, so typed text matching
        // no loaded name is rejected. The same holds for control room and department.
        if (!worktypemap.containsKey(work_type.getText().toString())) {
            work_type.requestFocus();
            work_type.setError("Work For is mandatory, Please select Work For");
            return false;
        }
        if (!controlroommap.containsKey(control_room.getText().toString())) {
            control_room.requestFocus();
            control_room.setError("Control Room is mandatory, Please select Control Room");
            return false;
        }
        if (!departmentmap.containsKey(department.getText().toString())) {
            department.requestFocus();
            department.setError("Department is mandatory, Please select Department");
            return false;
        }
        if (location.getText().toString().trim().length() == 0) {
            location.requestFocus();
            location.setError("Location is mandatory, Please enter Location");
            return false;
        }
        // Expire In is only checked for text, so typed text outside the three entries also passes.
        if (expirein.getText().toString().trim().length() == 0) {
            expirein.requestFocus();
            expirein.setError("Expire In is mandatory, Please select Expire In");
            return false;
        }
        if (job_description.getText().toString().trim().length() == 0) {
            job_description.requestFocus();
            job_description.setError("Job Description is mandatory, Please enter Job Description");
            return false;
        }
        // These two fields report through a dialog instead of a field error.
        if (permit_start_datetime.length() < 1) {
            DialogUtil.showDialogOK(null, "Permit Start Date Time is mandatory,Please Select Permit Start Date Time", context);
            return false;
        }
        if (permit_end_datetime.length() < 1) {
            DialogUtil.showDialogOK(null, "Permit End Date Time is mandatory,Please Select Permit End Date Time", context);
            return false;
        }
        // Both values are parsed with the picker's pattern. Equal start and end times fail because
        // the end must be strictly after the start; an end one minute later passes.
        Date start = DateUtils.getCalendarDate("MM/dd/yyyy HH:mm", permit_start_datetime.getText().toString());
        Date end = DateUtils.getCalendarDate("MM/dd/yyyy HH:mm", permit_end_datetime.getText().toString());
        if (!end.after(start)) {
            DialogUtil.showDialogOK(null, "Permit End Date Time must be greater than Permit Start Date Time", context);
            return false;
        }
        // Checked last. It guarantees submitForm's joined team fields have at least one entry,
        // which their substring(1) relies on.
        if (teamList.isEmpty()) {
            stc_no.requestFocus();
            stc_no.setError("Team is mandatory, Please add team members by STC Number");
            return false;
        }
        return true;
    }

    private String permitType() {
        // The same Hot or Cold value goes into the checklist request, each checklist page, the
        // stored parameters and the intent.
        return permit_type_hot.isChecked() ? "Hot" : "Cold";
    }

    /**
     * Loads the checklist of the permit type and work type (method 7) and keeps it as
     * DetailPermitActivity keeps a permit's checklist: pages keyed 0 to n-1, each question with at
     * least one option, questions keyed 0, 1, 2 across all pages so CheckListNewActivity can merge
     * the pages by question key.
     */
    private void checklist_List() {
        RequestParams params = new RequestParams();
        params.put("method", "7");
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("PermitType", permitType());
        // Validation has already passed, so the work type text is a key of worktypemap and the id
        // is found.
        params.put("WorkTypeID", worktypemap.get(work_type.getText().toString()));
        call(params, Data -> {
            // Pages are keyed by a count of accepted pages, so keys stay 0 to n-1 even when rows
            // without CheckListTitle are skipped.
            TreeMap<Integer, CheckListInfoModel> chek = new TreeMap<>();
            int CheckListCount = 0;
            // CCheckListCount is declared outside the page loop and never reset. Two pages with 3
            // and 2 questions therefore get question keys 0 to 2 and 3 to 4.
            int CCheckListCount = 0;
            for (int j = 0; j < Data.length(); j++) {
                JSONObject chekObj = Data.getJSONObject(j);
                if (!chekObj.has("CheckListTitle")) {
                    continue;
                }
                CheckListInfoModel model = new CheckListInfoModel();
                model.setCheckListTitle(chekObj.getString("CheckListTitle"));
                model.setCheckListID(chekObj.getString("CheckListID"));
                model.setPermitType(permitType());
                TreeMap<Integer, CheckListModel> classArr = new TreeMap<>();
                JSONArray CCheckList = chekObj.getJSONArray("CCheckList");
                for (int k = 0; k < CCheckList.length(); k++) {
                    JSONObject object1 = CCheckList.getJSONObject(k);
                    // Entries without CCheckListID are skipped and use up no key.
                    if (!object1.has("CCheckListID")) {
                        continue;
                    }
                    CheckListModel subCheck = new CheckListModel();
                    subCheck.setPermitCheckListID(object1.getString("PermitCheckListID"));
                    // The id arrives as a string and is parsed to an int. A non-numeric value
                    // throws, call catches it, and no checklist is stored.
                    subCheck.setCCheckListIDD(Integer.valueOf(object1.getString("CCheckListID")));
                    subCheck.setCCheckListTitle(object1.getString("CCheckListTitle"));
                    subCheck.setISOptional(object1.getString("ISOptional"));
                    subCheck.setIsPhotoOptional(object1.getString("IsPhotoOptional"));
                    subCheck.setApprovalStatusByIssuer(object1.getString("ApprovalStatusByIssuer"));
                    // Every answer starts blank: not checked and no option value.
                    subCheck.setHaveChecked(false);
                    JSONArray optionarr = object1.getJSONArray("Options");
                    List<CheckListOptionsModel> optionsModels = new ArrayList<>();
                    // Each option object goes into both containers: the list, which keeps the
                    // reply order, and the map keyed by OptionID.
                    HashMap<String, CheckListOptionsModel> optionArr = new HashMap<>();
                    for (int l = 0; l < optionarr.length(); l++) {
                        JSONObject optionObj = optionarr.getJSONObject(l);
                        if (optionObj.has("OptionID")) {
                            CheckListOptionsModel checkListOptionsModel = new CheckListOptionsModel();
                            checkListOptionsModel.setOptionID(optionObj.getString("OptionID"));
                            checkListOptionsModel.setOptionName(optionObj.getString("OptionName"));
                            checkListOptionsModel.setOptionValue("");
                            checkListOptionsModel.setChecked(false);
                            optionsModels.add(checkListOptionsModel);
                            optionArr.put(optionObj.getString("OptionID"), checkListOptionsModel);
                        }
                    }
                    subCheck.setOptionArr(optionArr);
                    subCheck.setOptionsModels(optionsModels);
                    // A question with no options is dropped and uses up no key, so the keys stay
                    // contiguous.
                    if (optionArr.size() > 0) {
                        classArr.put(CCheckListCount, subCheck);
                        CCheckListCount++;
                    }
                }
                model.setChecklist(classArr);
                // A page whose questions were all dropped is still kept, with an empty checklist.
                chek.put(CheckListCount, model);
                CheckListCount++;
            }
            // Only a reply with no titled rows at all stops here.
            if (chek.isEmpty()) {
                DialogUtil.showDialogOK(null, "No checklist Found.", context);
                return;
            }
            // The checklist is stored first and then submitForm runs; no request is sent at this
            // point.
            PreferenceUtil.getInstance(context).setCheckList(chek);
            submitForm();
        });
    }

    /**
     * Stores the method 8 parameters, the ones DetailPermitActivity builds for a permit without
     * its PermitID, and opens the checklist, which sends them with the answers.
     */
    private void submitForm() {
        RequestParams params = new RequestParams();
        params.put("method", "8");
        // The key is added here as well, because these parameters are stored for a later request
        // rather than sent through call.
        params.put("v", AppApiKey.getAPIKey());
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id());
        params.put("PermitType", permitType());
        params.put("WorkTypeID", worktypemap.get(work_type.getText().toString()));
        params.put("ControlRoomID", controlroommap.get(control_room.getText().toString()));
        params.put("DepartmentID", departmentmap.get(department.getText().toString()));
        params.put("Location", location.getText().toString().trim());
        params.put("ExpireIn", expirein.getText().toString());
        params.put("JobDescription", job_description.getText().toString().trim());
        params.put("JobID", "0");
        // Each team field joins members with "|" in teamList order, so position i in one field
        // matches position i in the others. Example: members 101 and 205 give StcNo "|101|205",
        // which substring(1) turns into "101|205".
        StringBuilder StcNo = new StringBuilder();
        StringBuilder TeamMemberID = new StringBuilder();
        StringBuilder StcImage = new StringBuilder();
        StringBuilder MemberName = new StringBuilder();
        for (Team team : teamList) {
            StcNo.append("|").append(team.getStc_no());
            TeamMemberID.append("|").append(team.getMemberId());
            StcImage.append("|").append(team.getStc_image());
            MemberName.append("|").append(team.getName());
        }
        params.put("StcNo", StcNo.substring(1));
        params.put("TeamMemberID", TeamMemberID.substring(1));
        params.put("StcImage", StcImage.substring(1));
        params.put("MemberName", MemberName.substring(1));
        params.put("StartDateTime", permit_start_datetime.getText().toString());
        params.put("EndDateTime", permit_end_datetime.getText().toString());
        params.put("NearestCngPngID", "0");
        // Read straight from the layout and optional, because checkEmpty does not check it.
        params.put("NearestHospitalMobNo", ((EditText) findViewById(R.id.nearest_hosp_mobno)).getText().toString().trim());
        // Whatever position has arrived by now is sent, or "0.0" if none has.
        params.put("Lat", latitude);
        params.put("Lng", longitude);
        params.put("RoleType", PreferenceUtil.getInstance(context).getRoleType());
        PreferenceUtil.getInstance(context).setPermitFormData(params);

        Intent intent = new Intent(context, CheckListNewActivity.class);
        intent.putExtra("PermitType", permitType());
        startActivity(intent);
    }

    /**
     * The team added so far: name and STC number, with Remove.
     */
    class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adaptar_team_added, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.stcName.setText(teamList.get(position).getName());
            holder.stcNo.setText(teamList.get(position).getStc_no());
            // The position is read at click time, not bind time, so a row bound before an earlier
            // removal still removes its own member.
            holder.remove.setOnClickListener(v -> {
                teamList.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return teamList.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            TextView stcName, stcNo, remove;

            Holder(@NonNull View itemView) {
                super(itemView);
                stcName = itemView.findViewById(R.id.stcName);
                stcNo = itemView.findViewById(R.id.stcNo);
                remove = itemView.findViewById(R.id.remove);
            }
        }
    }
}
