/*
 * Lets the user pick one role and one control room, saves both to PreferenceUtil and moves on to
 * UserManualActivity. Roles and rooms are built from lists stored in preferences, and a room
 * already saved there is preselected. The choices live in public static fields, so they persist
 * for the life of the process and are what the Next handler validates and stores. Role taps in the
 * grid rewrite every Role with a selected or unselected flag. A room is picked from a dialog
 * opened from the room row.
 */
package com.solrenex.mActivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solrenex.R;
import com.solrenex.mAdapters.ControlRoomAdapter;
import com.solrenex.mAdapters.SelectRoleAdapter;
import com.solrenex.mModels.ControlRoom;
import com.solrenex.mModels.Role;
import com.solrenex.mUtils.Constants;
import com.solrenex.mUtils.PreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectRoleActivity extends AppCompatActivity {

    /**
     * "start" marks that nothing is chosen yet; the Next handler refuses to continue while either
     * field holds it.
     */
    public static String selected_role = "start";
    public static String selected_control_room = "start";
    public static String selected_control_room_id = "";
    /**
     * Gets the previous role on each grid tap, before selected_role changes.
     */
    public static String previous_selection = "";

    GridView gridView;
    Button next;
    TextView tv_selected_control_room;
    ConstraintLayout layout_control_room;

    SelectRoleAdapter selectRoleAdapter;
    Context context = this;

    ArrayList<Role> list = new ArrayList<>();
    ArrayList<ControlRoom> control_room_list = new ArrayList<>();

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_role);

        findids();

        if (PreferenceUtil.getInstance(context).getRoleTypeArray() != null) {
            for (int i = 0; i < PreferenceUtil.getInstance(context).getRoleTypeArray().size(); i++) {
                list.add(new Role(PreferenceUtil.getInstance(context).getRoleTypeArray().get(i), "unselected"));
            }
        }

        // Rooms are paired by index from the name and id arrays, so the id array must be at least
        // as long as the name array.
        for (int i=0; i<PreferenceUtil.getInstance(context).getControlRoomArray().size(); i++) {
            control_room_list.add(new ControlRoom(PreferenceUtil.getInstance(context).getControlRoomIdArray().get(i),
                                                    PreferenceUtil.getInstance(context).getControlRoomArray().get(i)));
        }

        // Because selected_role is static, a role picked earlier in the same process is
        // highlighted again when the screen is rebuilt.
        for (int i=0; i<list.size(); i++) {
            if (selected_role.equals(list.get(i).getUser())) {
                list.set(i, new Role(list.get(i).getUser(), "selected"));
            }
        }

        // A stored room name and id replace the static selection and count as chosen.
        if (!PreferenceUtil.getInstance(context).getControlRoom().isEmpty()) {
            selected_control_room = PreferenceUtil.getInstance(context).getControlRoom();
            selected_control_room_id = PreferenceUtil.getInstance(context).getControlRoomId();
            // Only the "&amp;" entity is turned back into "&". Other entities are left as they
            // are.
            selected_control_room = selected_control_room.replace("&amp;", "&");
            tv_selected_control_room.setText(selected_control_room);
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role is checked before the room, so only the first missing choice is
                // reported.
                if (selected_role.equals("start"))
                    Toast.makeText(context, "Please select your role.", Toast.LENGTH_LONG).show();
                else if (selected_control_room.equals("start"))
                    Toast.makeText(context, "Please select control room.", Toast.LENGTH_LONG).show();
                else {
                    // All three values are saved together, so the saved room name and id always
                    // come from the same selection.
                    PreferenceUtil.getInstance(context).setRoleType(selected_role);
                    PreferenceUtil.getInstance(context).setControlRoom(selected_control_room);
                    PreferenceUtil.getInstance(context).setControlRoomId(selected_control_room_id);

                    Intent intent = new Intent(context, UserManualActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        layout_control_room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog(control_room_list);
            }
        });
    }

    /**
     * Clears control_room_list, fetches the rooms for the user's work type, and opens the picker
     * with the new list when the first row's Status is "1".
     */
    private void getControlRoomDetails() {
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);
        pd.show();

        control_room_list.clear();
        String url = PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?method=2&v=jdoe&" +
                "userid=" + PreferenceUtil.getInstance(context).getUser_id() +
                "&worktypeid=" + PreferenceUtil.getInstance(context).getLoginUserModel().getWorkTypeID();

        Log.e("url", url);

        Constants.getClient().get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                pd.dismiss();
                try {
                    String controlRoomResp = new String(responseBody, StandardCharsets.UTF_8);
                    Log.e("controlRoomResp", controlRoomResp+" -");

                    JSONObject obj = new JSONObject(controlRoomResp);
                    JSONArray array = obj.getJSONArray("Data");

                    if (array.getJSONObject(0).getString("Status").equalsIgnoreCase("1")) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            String controlRoomId = object.getString("ControlRoomID");
                            String controlRoom = object.getString("ControlRoom");

                            control_room_list.add(new ControlRoom(controlRoomId, controlRoom));
                        }

                        openDialog(control_room_list);
                    }
                    else {
                        Toast.makeText(context, array.getJSONObject(0).getString("Response"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Parse errors are only printed, so the user sees no message; the dialog was
                    // already dismissed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                pd.dismiss();
                error.printStackTrace();
                Log.e("controlRoomRespFailure", error+" -");
                Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The dialog works on the list passed in, and a row's position indexes that list for both name
     * and id.
     */
    private void openDialog(ArrayList<ControlRoom> list) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_control_room);
        // The dialog cannot be cancelled and its back icon is hidden, so the only way to close it
        // is to tap a room. With no room to tap, back closes it.
        dialog.setCancelable(list.isEmpty());

        TextView heading = dialog.findViewById(R.id.heading);
        ImageView back = dialog.findViewById(R.id.back);
        RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);

        heading.setText(getResources().getString(R.string.select_control_room));
        back.setVisibility(View.GONE);

        ControlRoomAdapter controlRoomAdapter = new ControlRoomAdapter(context, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(controlRoomAdapter);

        controlRoomAdapter.setOnItemClickListener((view, position) -> {
            // Only the tapped row view is recoloured, then the dialog closes at once.
            view.setBackgroundResource(R.color.colorAccent);

            selected_control_room = list.get(position).getName();
            selected_control_room_id = list.get(position).getId();

            selected_control_room = selected_control_room.replace("&amp;", "&");

            tv_selected_control_room.setText(selected_control_room);

            dialog.dismiss();
        });
        
        dialog.show();
    }

    private void findids() {
        layout_control_room = findViewById(R.id.layout_control_room);

        gridView = findViewById(R.id.grid_layout);
        next = findViewById(R.id.next);
        tv_selected_control_room = findViewById(R.id.textView24);

        selectRoleAdapter = new SelectRoleAdapter(context, list);
        gridView.setAdapter(selectRoleAdapter);

        // Each tap marks every role unselected, then marks the tapped one and redraws. For
        // example, with roles [A, B, C], tapping position 1 leaves only B selected and sets
        // selected_role to "B".
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            for (int i=0; i<list.size(); i++) {
                list.set(i, new Role(list.get(i).getUser(), "unselected"));
            }

            list.set(position, new Role(list.get(position).getUser(), "selected"));
            previous_selection = selected_role;
            selected_role = list.get(position).getUser();

            selectRoleAdapter.notifyDataSetChanged();
        });
    }
}
