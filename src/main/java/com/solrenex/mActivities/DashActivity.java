/*
 * Main screen shown after login. It shows the user's role, name and photo, and fetches permit
 * counts for the past month from the server's mobile listener to build a two-column grid of status
 * tiles that depends on the role. onCreate binds the views and listeners and fixes the date range,
 * and onStart runs the first fetch and repeats it each time the screen becomes visible. getPermit
 * serves two modes: rebuilding the tiles, or checking the pending count before the new-request
 * form opens. The drawer rows open profile, FAQ, password, manual and role screens, share a log
 * file by email, or log out.
 */
package com.solrenex.mActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrenex.R;
import com.solrenex.mAdapters.DashboardAdapter;
import com.solrenex.mModels.DashboardModel;
import com.solrenex.mUtils.CheckInternetUtil;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.DialogUtil;
import com.solrenex.mUtils.PreferenceUtil;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashActivity extends AppCompatActivity {
    /**
     * Drawer rows and other tappable containers, bound in onCreate and given click listeners
     * there.
     */
    ConstraintLayout layout_2,loglayout,profile_layout,change_pass_layout,logout_layout,user_manual_layout,faq_layout,constraintLayout2;
    RecyclerView dashRecVw;
    FloatingActionButton new_request;
    ImageView refresh,menu,photo;
    TextView role,drawer_name,drawer_role;
    Context context;
    DrawerLayout drawerLayout;
    /**
     * Tile data for the grid. Each successful dashboard fetch replaces this list with a new one
     * and wraps it in a new adapter, so the adapter built in onCreate shows an empty grid until
     * the first response arrives.
     */
    ArrayList<DashboardModel> arrayList;
    DashboardAdapter adapter;
    /**
     * Month-first pattern used for the fromdate and todate query values. The new-request handler
     * parses the STC end date with its own day-first pattern instead.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Set only in onCreate, so the query range stays the same for as long as this activity
     * instance lives.
     */
    private String currentDate = "";
    private String fromDate = "";
    /**
     * Latest pending count as text from the server. Both fetch modes overwrite it, and the pending
     * check parses it as an int.
     */
    private String Pending = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        layout_2 = findViewById(R.id.layout);
        refresh = findViewById(R.id.refresh);
        menu = findViewById(R.id.menu);
        role = findViewById(R.id.role);
        drawer_name = findViewById(R.id.drawer_name);
        drawer_role = findViewById(R.id.drawer_role);
        photo = findViewById(R.id.photo);
        constraintLayout2 = findViewById(R.id.constraintLayout2);
        new_request = findViewById(R.id.new_request);
        dashRecVw = findViewById(R.id.dashRecVw);
        drawerLayout = findViewById(R.id.drawerLayout);
        profile_layout = findViewById(R.id.profile_layout);
        change_pass_layout = findViewById(R.id.change_pass_layout);
        logout_layout = findViewById(R.id.logout_layout);
        loglayout = findViewById(R.id.loglayout);
        user_manual_layout = findViewById(R.id.user_manual_layout);
        faq_layout = findViewById(R.id.faq_layout);
        context = this;
        arrayList = new ArrayList<>();

        // Every time the dashboard is created, the stored logged-in flag is set again.
        PreferenceUtil.getInstance(context).setLoggedIn(true);

        // The end of the range is the current moment and the start is one calendar month earlier.
        // Calendar.add clamps a day that the earlier month lacks to that month's last day.
        Calendar calendar = Calendar.getInstance();
        currentDate = simpleDateFormat.format(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        fromDate = simpleDateFormat.format(calendar.getTime());

        role.setText(PreferenceUtil.getInstance(context).getRoleType());
        drawer_role.setText(PreferenceUtil.getInstance(context).getRoleType());
        drawer_name.setText(PreferenceUtil.getInstance(context).getLoginUserModel().getContactName());

        // A null photo makes contains throw, and the catch then loads the bundled default image. A
        // value without an http or https scheme loads nothing, so the view keeps its layout image.
        // Picasso reports failed downloads asynchronously, so only synchronous errors reach this
        // catch.
        String user_image = PreferenceUtil.getInstance(context).getLoginUserModel().getPhoto();
        try {
            if(user_image.contains("https://") || user_image.contains("http://")){
                Picasso.get().load(user_image).into(photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.get().load(R.drawable.user_image).into(photo);
        }

        // Vertical grid with two tiles per row.
        dashRecVw.setLayoutManager(new GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false));
        adapter = new DashboardAdapter(this,arrayList);
        dashRecVw.setAdapter(adapter);

        menu.setOnClickListener(view -> toggleFunc());
        // Refresh rebuilds the tiles only. It passes false, so no pending check is made and no
        // form opens.
        refresh.setOnClickListener(v -> {
            if(CheckInternetUtil.isConnected(context)){
                getPermit(false);
            } else{
                DialogUtil.showNoInternetDialog(context);
            }
        });

        // Gate for opening a new permit form. Users whose stored parent differs from the one fixed
        // value, ignoring case, need a present and unexpired STC end date. All users then need a
        // connection, and getPermit(true) must find zero pending permits.
        new_request.setOnClickListener(v -> {
            // Local day-first format that shadows the month-first field. The stored STC end date
            // is read in this pattern.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            try {
                if(!PreferenceUtil.getInstance(context).getParent().equalsIgnoreCase("IGL")){
                    if(PreferenceUtil.getInstance(context).getuserSTCEndDate()==null || PreferenceUtil.getInstance(context).getuserSTCEndDate().isEmpty()){
                        DialogUtil.showDialogOK("Alert!","No STC end date found.",context);
                    } else{
                        // Text that does not parse throws ParseException, which the catch below
                        // shows in an alert. The parsed date is midnight at the start of the end
                        // day, so the end day itself already counts as expired: any moment after
                        // midnight is after it.
                        Date date = simpleDateFormat.parse(PreferenceUtil.getInstance(context).getuserSTCEndDate());
                        if(new Date().after(date)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Alert!");
                            builder.setCancelable(false);
                            builder.setMessage("Your STC card is expired. Kindly renew the same.");
                            builder.setPositiveButton("OK",(dialog, which) -> dialog.dismiss());
                            builder.create().show();
                        }else{
                            if(CheckInternetUtil.isConnected(context)){
                                // Pending-count mode. The form opens from the response handler
                                // only if the count is zero.
                                getPermit(true);
                            } else{
                                DialogUtil.showNoInternetDialog(context);
                            }
                        }
                    }
                }else{
                    if(CheckInternetUtil.isConnected(context)){
                        getPermit(true);
                    } else{
                        DialogUtil.showNoInternetDialog(context);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                DialogUtil.showDialogOK("Alert!",e.getMessage(),context);
            }
        });

        // Each drawer row closes the drawer before it launches its screen, so the drawer is shut
        // when the user comes back.
        profile_layout.setOnClickListener(v -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            startActivity(new Intent(context,ProfileActivity.class));
        });

        faq_layout.setOnClickListener(v -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            startActivity(new Intent(context,FaqActivity.class));
        });

        change_pass_layout.setOnClickListener(v -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            Intent intent = new Intent(context,ChangePasswordActivity.class);
            // Tags the intent with "from" set to "dashboard" for the password screen.
            intent.putExtra("from","dashboard");
            startActivity(intent);
        });

        logout_layout.setOnClickListener(v -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            // A null title leaves the confirmation dialog without a title bar.
            showDialog(null,"Do you want to Log Out?", DashActivity.this);
        });
        loglayout.setOnClickListener(view -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            sendemail();

        });
        // Registering a listener makes this container clickable, so it takes taps that would
        // otherwise reach views beneath it. The handler itself only writes an empty log line.
        layout_2.setOnClickListener(view -> {
            Log.e("","");
        });
        user_manual_layout.setOnClickListener(v -> {
            if ((drawerLayout).isDrawerOpen(Gravity.START)) {
                (drawerLayout).closeDrawer(Gravity.START);
            }
            startActivity(new Intent(context,UserManualActivity.class));
        });


        // Opens role selection without closing the drawer. onStart runs again on return, so the
        // button visibility and the tiles follow any new role.
        constraintLayout2.setOnClickListener(v -> {
            startActivity(new Intent(context,SelectRoleActivity.class));
        });
    }


    /**
     * Offers this month's log file to an email app. The name is a fixed prefix, the month and year
     * in MMMyyyy form, and ".log", under the app-specific external files directory.
     */
    public void sendemail() {

        Date date = new Date(Calendar.getInstance().getTimeInMillis());
        SimpleDateFormat format = new SimpleDateFormat("MMMyyyy");

        String L_filename = "IGL_SWP"+format.format(date)+".log";
        File file = new File(context.getExternalFilesDir(null), L_filename);

        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Without this flag, the receiving app could not open the content URI in EXTRA_STREAM.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // This MIME type limits the chooser to apps that declare they handle it.
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @Override
    public void onBackPressed() {
        // Back asks before leaving instead of finishing only this screen.
        exit(DashActivity.this);
    }

    /**
     * On Yes, finishAffinity closes this activity and those below it in the task that share its
     * affinity. No just dismisses the dialog, because its listener is null.
     */
    public void exit(final Activity activity) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage("Do you want Exit?");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            dialog.dismiss();
            activity.finishAffinity();
        });
        builder.setNegativeButton("No",null);
        builder.create().show();
    }
    /**
     * Logout confirmation. Yes clears the stored session fields and the static selections of
     * SelectRoleActivity, so the next login starts role selection from its "start" state. It then
     * opens the login screen and closes this task's activities.
     */
    public void showDialog(String title, String msg, final Activity activity) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton("Yes", (dialog, which) -> {
            dialog.dismiss();
            PreferenceUtil.getInstance(activity).setLoggedIn(false);
            PreferenceUtil.getInstance(activity).setUser_id(null);
            PreferenceUtil.getInstance(activity).setHaveSeen(false);
            PreferenceUtil.getInstance(activity).setLoginUserModel(null);
            PreferenceUtil.getInstance(activity).setRoleType("");
            PreferenceUtil.getInstance(activity).setRoleTypeArray(new ArrayList<>());
            // Static fields survive the activity and would carry the old user's choices into the
            // next login if they were not reset here.
            SelectRoleActivity.selected_role = "start";
            SelectRoleActivity.selected_control_room = "start";
            SelectRoleActivity.previous_selection = "";

            PreferenceUtil.getInstance(activity).getLoginUserModel().setRoleType("");

            // The login screen starts before finishAffinity, so Back from login cannot return to
            // the dashboard stack.
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finishAffinity();
            // Clears every stored preference key, not only the ones reset above. commit writes
            // synchronously, where apply would write in the background.
            PreferenceUtil.getInstance(activity).getEditor().clear().commit();
        });
        builder.setNegativeButton("No",null);
        builder.create().show();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("onStart","Called");

        // The photo URL is read before the network call, and the image is loaded after the fetch
        // has been started.
        String user_image = PreferenceUtil.getInstance(context).getLoginUserModel().getPhoto();
        // Only Requester, compared case-insensitively, gets the new-request button, also when the
        // role was changed while this screen was stopped.
        if(!PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Requester")){
            new_request.setVisibility(View.GONE);
        } else new_request.setVisibility(View.VISIBLE);

        if(CheckInternetUtil.isConnected(context)){
            getPermit(false);
        } else{
            DialogUtil.showNoInternetDialog(context);
        }

        try {
            if(user_image.contains("https://") || user_image.contains("http://")){
                Picasso.get().load(user_image).into(photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Picasso.get().load(R.drawable.user_image).into(photo);
        }
    }

    // When getPendingCount is true, only the pending count is checked before opening a new request form;
    // otherwise the dashboard tiles are rebuilt from the response.
    private void getPermit(boolean getPendingCount){
        // Read once to build the URL. The tile-building code reads the role from preferences again
        // when the response arrives.
        String roleType = PreferenceUtil.getInstance(context).getRoleType();
        // A non-cancelable progress dialog blocks input until one of the callbacks below dismisses
        // it.
        ProgressDialog pd = new ProgressDialog(DashActivity.this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();
        String url_permit;

        Log.e("_val",getPendingCount+" -");

        // Dashboard mode adds the trimmed ControlRoomID parameter. Pending-check mode sends the
        // same query without it. Values are joined in as plain text.
        if(!getPendingCount){
            url_permit = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx?method=9&v=gurpreet&" +
                    "userid="+PreferenceUtil.getInstance(context).getUser_id()+"&fromdate="+fromDate+"&" +
                    "todate="+currentDate+"&roleType="+roleType+"&ControlRoomID="+
                    PreferenceUtil.getInstance(context).getControlRoomId().trim();
        }else {
            url_permit = PreferenceUtil.getInstance(context).getWebsiteUrl()+"mobilelistener.aspx?method=9&v=gurpreet&" +
                    "userid="+PreferenceUtil.getInstance(context).getUser_id()+"&fromdate="+fromDate+"&" +
                    "todate="+currentDate+"&roleType="+roleType;
        }

        Log.e("abstractpermiturl",url_permit);

        // Request runs asynchronously, and the result arrives through onSuccess or onFailure
        // below.
        Constants.getClient().get(context, url_permit, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed first, so it closes whether parsing then succeeds or
                // fails.
                if(pd.isShowing()){
                    pd.dismiss();
                }
                try{
                    String permitResp = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("permitResppermit",permitResp.concat(" -"));
                    JSONObject mainObj = new JSONObject(permitResp);
                    // A response that is not JSON, or that has no "Data" array, throws here, and
                    // the catch below shows it as a toast.
                    JSONArray DataArr = mainObj.getJSONArray("Data");
                    // Only the first element of Data is read. Status "1" or "2" means success; any
                    // other status shows the server's Response text. An empty Data array throws
                    // JSONException, which is caught below and shown as a toast.
                    if(!DataArr.getJSONObject(0).getString("Status").equalsIgnoreCase("1") && !DataArr.getJSONObject(0).getString("Status").equalsIgnoreCase("2")){
                        Toast.makeText(context, DataArr.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    } else{
                        JSONObject jsonObject = DataArr.getJSONObject(0);

                        if(!getPendingCount){
                            // Fresh list. The grid keeps showing the previous adapter and list
                            // until the new adapter is set below.
                            arrayList = new ArrayList<>();
                            if(jsonObject!=null){
                                // getString throws if any of these keys is missing. The whole
                                // rebuild is then abandoned with a toast, and the old tiles stay
                                // on screen.
                                String ApprovedbyReviewer = jsonObject.getString("ApprovedbyReviewer");
                                String RejectedbyReviewer = jsonObject.getString("RejectedbyReviewer");
                                String PendingWithReviewer = jsonObject.getString("PendingWithReviewer");
                                String PendingRevoked = jsonObject.getString("PendingRevoked");
                                Pending = jsonObject.getString("Pending");
                                String Approved = jsonObject.getString("Approved");
                                String Rejected = jsonObject.getString("Rejected");
                                String Suspended = jsonObject.getString("Suspended");
                                String Revoked = jsonObject.getString("Revoked");
                                String WorkinProgress = jsonObject.getString("WorkinProgress");
                                String CloserRequest = jsonObject.getString("AwaitingApprovalforCompletion");
                                String Closed = jsonObject.getString("Complete");
                                String AwaitingExtension = jsonObject.getString("AwaitingExtension");
                                String PhysicalPermit = jsonObject.getString("PhysicalPermit");
                                // Optional field: it stays "0" when the server omits it.
                                String CompletionReviewByReviewer = "0";
                                if(jsonObject.has("CompletionReviewByReviewer")){
                                    CompletionReviewByReviewer = jsonObject.optString("CompletionReviewByReviewer");
                                }

                                // Roles other than Officer, compared ignoring case, get six common
                                // tiles and then tiles for their role. Issuer gets 16 tiles, or 17
                                // when the officer-approval key is present. Reviewer, with that
                                // exact spelling, gets 14. Any other role, such as Requester, gets
                                // 10.
                                if (!PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Officer")) {
                                    arrayList.add(new DashboardModel(Pending,"New Request", R.drawable.pending,R.color.pending_bg,R.color.pending));
                                    arrayList.add(new DashboardModel(Approved,"Approved", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    arrayList.add(new DashboardModel(Rejected,"Rejected", R.drawable.reject,R.color.rejected_bg,R.color.rejected));
                                    arrayList.add(new DashboardModel(Suspended,"Suspended", R.drawable.suspended,R.color.suspended_bg,R.color.suspended));
                                    arrayList.add(new DashboardModel(Revoked, "Approved Revoked", R.drawable.reject, R.color.rejected_bg, R.color.revoked));
                                    arrayList.add(new DashboardModel(PendingRevoked, "Pending Revoked", R.drawable.reject, R.color.rejected_bg, R.color.revoked));

                                    // Issuer and reviewer both see the reviewer's approval and
                                    // rejection counts. Only issuer also sees the count still
                                    // pending with the reviewer.
                                    if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("issuer") || PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("reviewer")) {
                                        if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("issuer")) {
                                            arrayList.add(new DashboardModel(PendingWithReviewer, "Pending With Reviewer", R.drawable.pending, R.color.teal_200, R.color.teal_200));
                                        }
                                        arrayList.add(new DashboardModel(RejectedbyReviewer, "Rejected By Reviewer", R.drawable.reject, R.color.black, R.color.black));
                                        arrayList.add(new DashboardModel(ApprovedbyReviewer, "Approved By Reviewer", R.drawable.approved, R.color.darkgreen, R.color.darkgreen));
                                    }
                                    arrayList.add(new DashboardModel(WorkinProgress,"Work in Progress", R.drawable.work_in_progress,R.color.workinprogress_bg,R.color.workinprogress));
                                    if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Reviewer")) {
                                        arrayList.add(new DashboardModel(CloserRequest,"Closer Request", R.drawable.pending,R.color.pending_bg,R.color.pending));
                                    } else {
                                        arrayList.add(new DashboardModel(CloserRequest,"Closer Request", R.drawable.pending,R.color.pending_bg,R.color.pending));
                                    }
                                    if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer")) {
                                        arrayList.add(new DashboardModel(CompletionReviewByReviewer,"Completion Review By Reviewer", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    }
                                    arrayList.add(new DashboardModel(Closed,"Closed", R.drawable.close_request,R.color.complete_bg,R.color.complete));
                                    arrayList.add(new DashboardModel(AwaitingExtension,"Extension Request", R.drawable.extension_icon,R.color.extension_bg,R.color.extension));
                                    // Officer Approval appears only for Issuer, and only when the
                                    // server sends the AwaitingExtension1stApproved key.
                                    if (PreferenceUtil.getInstance(context).getRoleType().equalsIgnoreCase("Issuer") &&
                                            jsonObject.has("AwaitingExtension1stApproved")) {
                                        String officer_approval = jsonObject.getString("AwaitingExtension1stApproved");
                                        arrayList.add(new DashboardModel(officer_approval,"Officer Approval", R.drawable.extension_icon,R.color.extension_bg,R.color.extension));
                                    }
                                    // Matches only the exact spellings "Issuer" and "Reviewer".
                                    // The insert tile carries an empty count, because it is an
                                    // action rather than a total.
                                    if (PreferenceUtil.getInstance(context).getRoleType().equals("Issuer") || PreferenceUtil.getInstance(context).getRoleType().equals("Reviewer")) {
                                        arrayList.add(new DashboardModel(PhysicalPermit,"Physical Permit", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                        arrayList.add(new DashboardModel("","Insert Physical Permit", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    }
                                } else {
                                    // Officer gets 15 tiles, or 16 with the officer-approval key.
                                    // Here Physical Permit comes before Extension Request, the
                                    // reverse of the other branch.
                                    arrayList.add(new DashboardModel(Pending,"New Request", R.drawable.pending,R.color.pending_bg,R.color.pending));
                                    arrayList.add(new DashboardModel(Approved,"Approved", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    arrayList.add(new DashboardModel(Rejected,"Rejected", R.drawable.reject,R.color.rejected_bg,R.color.rejected));
                                    arrayList.add(new DashboardModel(Suspended,"Suspended", R.drawable.suspended,R.color.suspended_bg,R.color.suspended));
                                    arrayList.add(new DashboardModel(Revoked, "Approved Revoked", R.drawable.reject, R.color.rejected_bg, R.color.revoked));
                                    arrayList.add(new DashboardModel(PendingRevoked, "Pending Revoked", R.drawable.reject, R.color.rejected_bg, R.color.revoked));
                                    arrayList.add(new DashboardModel(PendingWithReviewer, "Pending With Reviewer", R.drawable.pending, R.color.teal_200, R.color.teal_200));
                                    arrayList.add(new DashboardModel(RejectedbyReviewer, "Rejected By Reviewer", R.drawable.reject, R.color.black, R.color.black));
                                    arrayList.add(new DashboardModel(ApprovedbyReviewer, "Approved By Reviewer", R.drawable.approved, R.color.darkgreen, R.color.darkgreen));
                                    arrayList.add(new DashboardModel(WorkinProgress,"Work in Progress", R.drawable.work_in_progress,R.color.workinprogress_bg,R.color.workinprogress));
                                    arrayList.add(new DashboardModel(CloserRequest,"Closer Request", R.drawable.pending,R.color.pending_bg,R.color.pending));
                                    arrayList.add(new DashboardModel(CompletionReviewByReviewer,"Completion Review By Reviewer", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    arrayList.add(new DashboardModel(Closed,"Closed", R.drawable.close_request,R.color.complete_bg,R.color.complete));
                                    if(jsonObject.has("AwaitingExtension1stApproved")){
                                        String officer_approval = jsonObject.getString("AwaitingExtension1stApproved");
                                        arrayList.add(new DashboardModel(officer_approval,"Officer Approval", R.drawable.extension_icon,R.color.extension_bg,R.color.extension));
                                    }
                                    arrayList.add(new DashboardModel(PhysicalPermit,"Physical Permit", R.drawable.approved,R.color.approved_bg,R.color.approved));
                                    arrayList.add(new DashboardModel(AwaitingExtension,"Extension Request", R.drawable.extension_icon,R.color.extension_bg,R.color.extension));
                                }

                                // A new adapter is built around the new list rather than the old
                                // one being notified, because arrayList now refers to a different
                                // object than the old adapter holds.
                                adapter = new DashboardAdapter(context,arrayList);

                                dashRecVw.setAdapter(adapter);
                            }
                        }else{
                            // Pending-check mode reads only the Pending field and builds no tiles.
                            Pending = jsonObject.getString("Pending");
                            // A non-numeric Pending throws NumberFormatException, which is caught
                            // below, so only its toast appears. Any count above zero blocks
                            // a new request.
                            if (Integer.parseInt(Pending)>0) {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setTitle("Alert!");
                                builder.setMessage("Kindly complete ongoing permit before starting a new one.");
                                builder.setPositiveButton("OK",(dialog, which) -> dialog.dismiss());
                                builder.setCancelable(false);
                                builder.create().show();
                            } else {
                                // Zero pending permits: the permit request form opens.
                                Intent intent = new Intent(context, PermitRFormActivity.class);
                                context.startActivity(intent);
                            }
                        }
                    }
                }catch (Exception ex){
                    // onSuccess may already have dismissed the dialog at its start, so this checks
                    // first. The error's text is shown, as a network failure's is.
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    ex.printStackTrace();
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP error: the dialog closes and the error's text is shown as a long
                // toast. The tiles are left as they were.
                if(pd.isShowing()){
                    pd.dismiss();
                }
                error.printStackTrace();
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }



    /**
     * Opens the start-side drawer if it is closed, or closes it if it is open. The menu icon calls
     * it.
     */
    private void toggleFunc(){
        if ((drawerLayout).isDrawerOpen(Gravity.START)) {
            (drawerLayout).closeDrawer(Gravity.START);
        } else {
            (drawerLayout).openDrawer(Gravity.START);
        }
    }
}
