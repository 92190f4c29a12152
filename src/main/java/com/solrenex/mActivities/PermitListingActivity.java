/*
 * Lists the permits for one dashboard status named by the intent and fetched from the server for
 * the last month, with filters for permit type and, for issuers on the "New Request" tile, for
 * fresh or reinitiated permits. onCreate reads the status, binds the views, builds the spinner and
 * calls getList. getList maps the label to the server's status, requests method 10, and fills the
 * full list, the per-filter sublists and the raw rows keyed by permit id. The spinner's filter or
 * a search decides which list backs the adapter, and callAdapterClick must be re-attached after
 * each new adapter so that a tap opens DetailPermitActivity for the permit shown.
 */
package com.solrenex.mActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrenex.R;
import com.solrenex.mAdapters.PermitListAdapter;
import com.solrenex.mModels.PermitModel;
import com.solrenex.mUtils.AppApiKey;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.LogUtil;
import com.solrenex.mUtils.PreferenceUtil;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermitListingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The activity itself, used for dialogs, toasts, preference lookups and the HTTP client.
     */
    Context context = this;
    ImageView img_search,back;
    EditText edt_filter;
    TextView heading;
    RecyclerView list_layout;
    PermitListAdapter permitListAdapter;
    Spinner spinner_filter;
    /**
     * list holds every row of the last response; hot_list and cold_list split rows by PermitType;
     * fresh_list and reinitiated_list get rows only for the Issuer role with status "Pending". All
     * five are cleared and refilled together by getList.
     */
    ArrayList<PermitModel> list =new ArrayList<PermitModel>();
    ArrayList<PermitModel> hot_list =new ArrayList<PermitModel>();
    ArrayList<PermitModel> cold_list =new ArrayList<PermitModel>();
    ArrayList<PermitModel> fresh_list =new ArrayList<PermitModel>();
    ArrayList<PermitModel> reinitiated_list =new ArrayList<PermitModel>();
    /**
     * The spinner item last chosen; "None" means the full list. callAdapterClick reads it to know
     * which list a tapped position refers to.
     */
    String filter= "None";
    /**
     * Starts as the intent's label, is mapped by getIntentData and getList to the server's status
     * name, and is sent as permitStatus and passed on as permit_status.
     */
    String selected_status= "";
    /**
     * Public and static, so other classes can read the unmapped label of the listing opened last
     * without holding this activity.
     */
    public  static String selected_status_actual ="";
    String selected_permit_id= "";
    String PermitStatus="";
    SearchView searchView;
    /**
     * "on" while search results are shown, which makes a tap index tempModelArrayList instead of
     * the filtered lists.
     */
    String edt_filter_search="off";
    ArrayList<PermitModel> tempModelArrayList = new ArrayList<>();
    private Calendar calendar;
    /**
     * Format of the fromdate and todate query values.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    private String currentDate = "";
    private String fromDate = "";
    String Category ="";
    private String WorkPermitNo = "";
    private String Issuer = "";
    private String Reviewer = "";
    private String NoOfPerson = "";
    // Each permit's row of the response, by permit id, for the values handed to the details
    private final HashMap<String, JSONObject> rows = new HashMap<>();
    /**
     * When nothing has focus, a new View stands in so that the token lookup has a view to call.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit_listing);
        // Order matters: the dates must exist before getList, and getIntentData must run before
        // findids, which puts selected_status into the heading, and before getList, which maps it
        // further.
        getCurrentDate();
        getIntentData();
        findids();
        // setSpinner tests the tile label of the intent, which getList's mapping leaves alone.
        setSpinner();
        // Without a connection only the dialog is shown and the list stays empty.
        if(CheckInternetUtil.isConnected(context)){
            getList();
        }
        else{
            DialogUtil.showNoInternetDialog(context);
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Setting the text runs the edt_filter watcher, which with empty text resets filter to
        // "None" and shows the full list.
        edt_filter.setText("");
        // Rebuilding the spinner returns it to "None", so resuming does not fetch again. onResume
        // also runs right after onCreate, so the spinner is built twice on first start.
        setSpinner();
    }
    /**
     * Searches only the full list, not the filtered one. Permit id, control room, work type and
     * vendor must match the whole value, ignoring case, while the requester matches by a
     * case-sensitive substring; for example, "an" matches a requester containing "an" but not
     * "AN". The else-if chain adds each permit at most once.
     */
    private void searchfunc(String query) {
        hideKeyboard(this);
        tempModelArrayList.clear();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPermit_id().equalsIgnoreCase(query)) {
                tempModelArrayList.add(list.get(i));
            }
            else if (list.get(i).getRequesterName().contains(query)) {
                tempModelArrayList.add(list.get(i));
            }
            else if (list.get(i).getControl_room().equalsIgnoreCase(query)) {
                tempModelArrayList.add(list.get(i));
            }
            else if (list.get(i).getWork_type().equalsIgnoreCase(query)) {
                tempModelArrayList.add(list.get(i));
            }
            else if (list.get(i).getVendor_name().equalsIgnoreCase(query)) {
                tempModelArrayList.add(list.get(i));
            }
        }
        // Matches replace the adapter and switch edt_filter_search on; with none, OK restores the
        // full list and clears the filter text.
        if(tempModelArrayList.size()>0) {
            edt_filter_search="on";
            permitListAdapter = new PermitListAdapter(context, tempModelArrayList);
            list_layout.setAdapter(permitListAdapter);
            callAdapterClick();
        }
        else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("No results found.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    edt_filter_search="off";
                    hideKeyboard(PermitListingActivity.this);
                    permitListAdapter = new PermitListAdapter(context, list);
                    list_layout.setAdapter(permitListAdapter);
                    callAdapterClick();
                    edt_filter.setText("");
                    dialog.dismiss();
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }
    /**
     * The range runs from one month before today to today. Calendar clamps the day when the
     * earlier month is shorter, so the 31st maps to that month's last day.
     */
    private void getCurrentDate() {
        calendar = Calendar.getInstance();
        currentDate = simpleDateFormat.format(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        fromDate = simpleDateFormat.format(calendar.getTime());
    }
    /**
     * The intent must carry selected_status; a missing extra makes equalsIgnoreCase run on null.
     * "Closed" and "Close" are mapped here, before the heading is set, so the heading shows
     * "Complete", while the mappings in getList come later and leave labels such as "New Request"
     * in the heading.
     */
    private void getIntentData(){
        selected_status= getIntent().getStringExtra("selected_status");
        if(selected_status.equalsIgnoreCase("Closed") || selected_status.equalsIgnoreCase("Close")){
            selected_status = "Complete";
        }
    }
    private void getList() {
        // This keeps the tile's label, as the intent gave it, on every call. getList runs again on
        // each spinner change, where the already-mapped selected_status matches none of the
        // branches below and passes through unchanged. For example, "New Request" becomes
        // "Pending" on the first call and stays "Pending" on later calls.
        selected_status_actual =getIntent().getStringExtra("selected_status");
        // Two different labels map to the same server status, "Awaiting Approval for Completion".
        if(selected_status.equalsIgnoreCase("Closer Request")){
            selected_status = "Awaiting Approval for Completion";
        }else if(selected_status.equalsIgnoreCase("Completion Review By Reviewer")){
            selected_status = "Awaiting Approval for Completion";
        }else if(selected_status.equalsIgnoreCase("Officer Approval")){
            selected_status = "AwaitingExtension1stApproved";
        }else if(selected_status.equalsIgnoreCase("Approved Revoked")){
            selected_status = "Revoked";
        }else if(selected_status.equalsIgnoreCase("New Request")){
            selected_status = "Pending";
        }else if(selected_status.equalsIgnoreCase("Extension Request")){
            selected_status = "Awaiting Extension";
        }
        Log.e("Status", ">>>>>>"+selected_status);
        final ProgressDialog pd;
        // The dialog can't be cancelled by the user; each success, failure and exception path
        // dismisses it.
        pd = new ProgressDialog(context);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        // Clearing before the request keeps a refetch on a spinner change from adding rows twice;
        // the lists are refilled only in onSuccess.
        list.clear();
        hot_list.clear();
        cold_list.clear();
        fresh_list.clear();
        reinitiated_list.clear();
        rows.clear();
        // The query sends the month range, the user's role, the mapped status and the control room
        // id, trimmed.
        String url= PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=10&v="
                + AppApiKey.getAPIKey() + "&userid="
                + PreferenceUtil.getInstance(context).getUser_id() + "&fromdate="
                + fromDate + "&todate="
                + currentDate + "&roleType="
                + PreferenceUtil.getInstance(context).getRoleType() + "&permitStatus="
                + selected_status + "&ControlRoomID="
                + PreferenceUtil.getInstance(context).getControlRoomId().trim();
        // the API key is masked before the URL is written to the logs
        String logUrl = url.replace("v=" + AppApiKey.getAPIKey() + "&", "v=***&");
        Log.e("url10", logUrl);
        LogUtil.logText(context,"request at permitlisting(method 10):- "+ logUrl);
        // The request is asynchronous; the handler's callbacks run on the main thread, so they can
        // change views directly.
        Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (pd.isShowing()){
                    pd.dismiss();
                }
                try {
                    String resp10 = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("permitListResp", resp10+" -");
                    LogUtil.logText(context,"response at permitlisting(method 10):- "+ resp10);
                    JSONObject obj = new JSONObject(resp10);
                    JSONArray JA = obj.getJSONArray("Data");
                    // The Status of the first element decides the whole response: "1" means the
                    // array holds permit rows, anything else means its Response text is shown. An
                    // empty Data array makes getJSONObject(0) throw, which the catch below
                    // handles.
                    if(JA.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        for (int i = 0; i < JA.length(); i++) {
                            JSONObject obj2 = JA.getJSONObject(i);
                            // getString throws when a key is absent, which ends the loop; rows
                            // read before that stay in the lists, but no adapter is set.
                            String permit_id = obj2.getString("PermitID");
                            String permit_type = obj2.getString("PermitType");
                            String location = obj2.getString("Location");
                            String IsReinitiated = obj2.getString("IsReinitiated");
                            obj2.getString("ExtensionStatus");
                            String requesterName = obj2.getString("Requester");
                            String controlRoom = obj2.getString("ControlRoom");
                            String workType = obj2.getString("WorkType");
                            String vName = obj2.getString("Vendor");
                            // These four fields and the status and category below are overwritten
                            // on every row; a tap takes the tapped permit's values from rows.
                            rows.put(permit_id, obj2);
                            WorkPermitNo = obj2.optString("WorkPermitNo");
                            Issuer = obj2.optString("Issuer");
                            Reviewer = obj2.optString("Reviewer");
                            NoOfPerson = obj2.optString("NoOfPerson");
                            PermitStatus = obj2.getString("PermitStatus");
                            Category = obj2.getString("Category");
                            // A row can land in up to three lists: fresh or reinitiated
                            // (IsReinitiated "0" means fresh, any other value reinitiated), then
                            // hot or cold, then list. Types other than hot or cold appear only in
                            // list.
                            if(PreferenceUtil.getInstance(context).getRoleType().
                                    equalsIgnoreCase("Issuer") &&
                                    PermitStatus.equalsIgnoreCase("Pending")){
                                if(IsReinitiated.equals("0")) {
                                    fresh_list.add(new PermitModel(permit_id, requesterName, location, controlRoom, workType,vName, "Fresh"));
                                }
                                else{
                                    reinitiated_list.add(new PermitModel(permit_id, requesterName, location, controlRoom, workType,vName, "Reinitiated"));
                                }
                            }
                            if (permit_type.equalsIgnoreCase("hot")) {
                                hot_list.add(new PermitModel(permit_id, requesterName, location, controlRoom, workType,vName, "Hot"));
                            }
                            else if (permit_type.equalsIgnoreCase("cold")) {
                                cold_list.add(new PermitModel(permit_id, requesterName, location, controlRoom, workType,vName, "Cold"));
                            }
                            // Every row goes into list, built without a type tag.
                            list.add(new PermitModel(permit_id, requesterName, location, controlRoom, workType,vName));
                        }
                        // Picks the list for the chosen filter; "None" and any unknown value fall
                        // to the full list.
                        switch (filter) {
                            case "Hot":
                                permitListAdapter = new PermitListAdapter(context, hot_list);
                                list_layout.setAdapter(permitListAdapter);
                                break;
                            case "Cold":
                                permitListAdapter = new PermitListAdapter(context, cold_list);
                                list_layout.setAdapter(permitListAdapter);
                                break;
                            case "Reinitiated":
                                permitListAdapter = new PermitListAdapter(context, reinitiated_list);
                                list_layout.setAdapter(permitListAdapter);
                                break;
                            case "Fresh":
                                permitListAdapter = new PermitListAdapter(context, fresh_list);
                                list_layout.setAdapter(permitListAdapter);
                                break;
                            default:
                                permitListAdapter = new PermitListAdapter(context, list);
                                list_layout.setAdapter(permitListAdapter);
                                break;
                        }
                        // The new adapter has no tap listener until this runs.
                        callAdapterClick();
                        if (pd.isShowing())
                            pd.dismiss();
                    }
                    else{
                        pd.dismiss();
                        String msg = JA.getJSONObject(0).getString("Response");
                        Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    if (pd.isShowing()){
                        pd.dismiss();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (pd.isShowing()){
                    pd.dismiss();
                }
                error.printStackTrace();
                Log.e("permitListRespFailure", error+" -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                LogUtil.logText(context,"failure at permitlisting(method 10):- "+ error);
            }
        });
    }

    /**
     * The Fresh and Reinitiated filters are offered only to the Issuer role and only on the
     * "New Request" tile. They match the lists that getList fills only for Issuer rows with status
     * "Pending".
     */
    private void setSpinner() {
        // The choice uses the role and the raw intent label, not the mapped status, so "New
        // Request" still matches after getList has turned selected_status into "Pending".
        final ArrayList<String> items = new ArrayList<String>();
        if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer") && getIntent().getStringExtra("selected_status").equalsIgnoreCase("New Request")) {
            items.add("None");
            items.add("Hot");
            items.add("Cold");
            items.add("Fresh");
            items.add("Reinitiated");
        } else {
            items.add("None");
            items.add("Hot");
            items.add("Cold");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this
                , R.layout.spinner_adapter,R.id.spin_txtVw, items);
        spinner_filter.setAdapter(adapter);
        // Setting a new adapter selects position 0, so this listener also fires with "None" and
        // fetches nothing.
        spinner_filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the text first runs its watcher, which sets filter to "None"; assigning
                // filter on the next line must come after, or the watcher would undo the choice.
                edt_filter.setText("");
                filter= items.get(position);
                // "None" needs no fetch, since the watcher has just shown the full list.
                if (!filter.equals("None")) {
                    if(CheckInternetUtil.isConnected(context)){
                        getList();
                    }
                    else{
                        Toast.makeText(context,getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void findids() {
        img_search = findViewById(R.id.img_search);
        edt_filter = findViewById(R.id.edt_filter);
        back = findViewById(R.id.back);
        heading = findViewById(R.id.heading);
        list_layout = findViewById(R.id.list_layout);
        spinner_filter = findViewById(R.id.spinner_filter);
        searchView = findViewById(R.id.searchView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        list_layout.setLayoutManager(mLayoutManager);
        list_layout.setItemAnimator(new DefaultItemAnimator());
        heading.setText(selected_status);
        // Submitting runs the search; emptying the query drops both the search and the filter and
        // shows the full list again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchfunc(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                if(newText.length()==0){
                    edt_filter_search="off";
                    filter="None";
                    permitListAdapter = new PermitListAdapter(context, list);
                    list_layout.setAdapter(permitListAdapter);
                    callAdapterClick();
                }
                return false;
            }
        });
        // Only an empty text acts here; typed text is searched when img_search is tapped.
        edt_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable _editable) {
                if(_editable.toString().length()==0){
                    edt_filter_search="off";
                    filter="None";
                    permitListAdapter = new PermitListAdapter(context, list);
                    list_layout.setAdapter(permitListAdapter);
                    callAdapterClick();
                }
            }
        });
        back.setOnClickListener(this);
        img_search.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; the search icon searches the current filter text.
        if(v.getId() == R.id.back) finish();
        else if(v.getId() == R.id.img_search) searchfunc(edt_filter.getText().toString());
    }
    /**
     * The listener belongs to the adapter, so this must follow every setAdapter call. A position
     * is read against the list that adapter was built from: the search results first, otherwise
     * the filter's list; for example, with filter "Hot", position 2 is hot_list.get(2).
     */
    private void callAdapterClick() {
        permitListAdapter.setOnItemClickListener(position -> {
            if(edt_filter_search.equals("on")){
                selected_permit_id= tempModelArrayList.get(position).getPermit_id();
            }
            else{
                switch (filter) {
                    case "Hot":
                        selected_permit_id = hot_list.get(position).getPermit_id();
                        break;
                    case "Cold":
                        selected_permit_id = cold_list.get(position).getPermit_id();
                        break;
                    case "Reinitiated":
                        selected_permit_id = reinitiated_list.get(position).getPermit_id();
                        break;
                    case "Fresh":
                        selected_permit_id = fresh_list.get(position).getPermit_id();
                        break;
                    default:
                        selected_permit_id = list.get(position).getPermit_id();
                        break;
                }
            }
            // rows keeps the last row seen for each permit id; optString turns a missing key into
            // an empty string instead of throwing.
            JSONObject row = rows.get(selected_permit_id);
            WorkPermitNo = row.optString("WorkPermitNo");
            Issuer = row.optString("Issuer");
            Reviewer = row.optString("Reviewer");
            NoOfPerson = row.optString("NoOfPerson");
            PermitStatus = row.optString("PermitStatus");
            Category = row.optString("Category");
            Intent intent = new Intent(context, DetailPermitActivity.class);
            intent.putExtra("permit_id", selected_permit_id);
            // This is the mapped server status, for example "Pending" for the "New Request" tile,
            // while status carries the row's own PermitStatus.
            intent.putExtra("permit_status", selected_status);
            intent.putExtra("WorkPermitNo", WorkPermitNo);
            intent.putExtra("Issuer", Issuer);
            intent.putExtra("Reviewer", Reviewer);
            intent.putExtra("NoOfPerson", NoOfPerson);
            intent.putExtra("category", Category);
            intent.putExtra("status", PermitStatus);
            startActivity(intent);
        });
    }
}
