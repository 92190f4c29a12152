/*
 * Reads the team list from the starting intent, putting an empty list in its place when the extra
 * is missing, and gives it to TeamAdapter. The empty-state text shows only when that list is
 * empty. TeamAdapter inflates one item_team_list row per member and fills it with labelled text
 * through views that Holder looks up once. Loading the card photo is left to ImageUtil.
 */
package com.solrenex.mActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mModels.Team;
import com.solrenex.mUtils.ImageUtil;

import java.util.ArrayList;

/**
 * The permit's team as the details hand it (extra "teamList"): name, STC number and validity, and
 * the STC card's photo.
 */
public class ViewTeamActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_team);
        // This is an unchecked cast of the serialized extra. The next line replaces a null result,
        // so neither isEmpty nor the adapter ever sees null.
        ArrayList<Team> teamList = (ArrayList<Team>) getIntent().getSerializableExtra("teamList");
        if (teamList == null) teamList = new ArrayList<>();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.text).setVisibility(teamList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = findViewById(R.id.teamRecyclerVw);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TeamAdapter(teamList));
    }

    static class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.Holder> {
        /**
         * This is the list as handed in, not a copy, and its size is the row count.
         */
        final ArrayList<Team> list;

        TeamAdapter(ArrayList<Team> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_team_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Team member = list.get(position);
            holder.name.setText(member.getName());
            // Each value is prefixed with a fixed English label, for example "STC No: " followed
            // by the number.
            holder.stcNo.setText("STC No: " + member.getStc_no());
            holder.start.setText("Valid from: " + member.getStartDate());
            holder.end.setText("Valid till: " + member.getEndDate());
            // The row's ImageView and the member's stc_image value are passed to
            // ImageUtil.showPhoto, which does the loading.
            ImageUtil.showPhoto(holder.image, member.getStc_image());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            /**
             * These views are found once per holder and reused each time the row is rebound.
             */
            final TextView name, stcNo, start, end;
            final ImageView image;

            Holder(View view) {
                super(view);
                name = view.findViewById(R.id.stcName);
                stcNo = view.findViewById(R.id.stcNo);
                start = view.findViewById(R.id.stc_start_date);
                end = view.findViewById(R.id.stc_end_date);
                image = view.findViewById(R.id.stcImgVw);
            }
        }
    }
}
