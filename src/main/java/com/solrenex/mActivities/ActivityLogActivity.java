/*
 * Lists the log entries passed in the intent, one row per entry. onCreate reads the serialized
 * list and falls back to an empty one, so a missing extra shows the empty-state text instead of
 * failing. The list then goes to LogAdapter, which only reads it. Each row shows the status, the
 * name with the role in brackets when there is one, the date, the remarks when they are not empty,
 * and the photo through ImageUtil.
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
import com.solrenex.mModels.LogModel;
import com.solrenex.mUtils.ImageUtil;

import java.util.ArrayList;

/**
 * The permit's activity log as the details hand it (extra "logList"), oldest first: each step's
 * status, who took it in which role and when, the remarks and the photo taken with it.
 */
public class ActivityLogActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        // The cast is unchecked because the extra comes back as a plain Serializable. A list
        // holding another element type would fail only when a row is bound.
        ArrayList<LogModel> logList = (ArrayList<LogModel>) getIntent().getSerializableExtra("logList");
        if (logList == null) logList = new ArrayList<>();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // A missing extra and an empty list look the same: only the empty-state text shows.
        findViewById(R.id.text).setVisibility(logList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = findViewById(R.id.rv_log_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new LogAdapter(logList));
    }

    static class LogAdapter extends RecyclerView.Adapter<LogAdapter.Holder> {
        final ArrayList<LogModel> list;

        LogAdapter(ArrayList<LogModel> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_log, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            LogModel entry = list.get(position);
            holder.status.setText(entry.getPermit_status());
            // Example: name "A" with role "Issuer" shows "A (Issuer)". A null or empty role shows
            // just "A", with no empty brackets.
            holder.name.setText(entry.getName() + (entry.getRoleType() == null || entry.getRoleType().isEmpty() ? "" : " (" + entry.getRoleType() + ")"));
            holder.date.setText(entry.getDate_time());
            holder.remarks.setText(entry.getRemarks());
            // Visibility is set on every bind because recycled rows keep the state of the entry
            // they showed before.
            holder.remarks.setVisibility(entry.getRemarks() == null || entry.getRemarks().isEmpty() ? View.GONE : View.VISIBLE);
            ImageUtil.showPhoto(holder.photo, entry.getPhoto());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView status, name, date, remarks;
            final ImageView photo;

            Holder(View view) {
                super(view);
                status = view.findViewById(R.id.status);
                name = view.findViewById(R.id.name);
                date = view.findViewById(R.id.date);
                remarks = view.findViewById(R.id.remarks);
                photo = view.findViewById(R.id.photo);
            }
        }
    }
}
