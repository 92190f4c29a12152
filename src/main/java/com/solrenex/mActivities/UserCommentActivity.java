/*
 * Reads the log entries from the starting intent once in onCreate, keeps those whose remarks hold
 * more than whitespace, and hands that filtered list to CommentAdapter. CommentAdapter binds one
 * kept entry per row, using views that Holder looks up once. The filtered list is never changed
 * afterwards, so the row count is always its size. The empty-state text depends only on whether
 * that list is empty.
 */
package com.solrenex.mActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mModels.LogModel;

import java.util.ArrayList;

/**
 * The comments on a permit: the remarks of the log entries the details hand it (extra
 * "userCommentList"), with who wrote them and when. Entries without remarks are left out.
 */
public class UserCommentActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comment);
        // The cast is unchecked. When the extra is missing this gives null, which the check below
        // turns into an empty list instead of a crash.
        ArrayList<LogModel> logList = (ArrayList<LogModel>) getIntent().getSerializableExtra("userCommentList");
        ArrayList<LogModel> comments = new ArrayList<>();
        if (logList != null) {
            for (LogModel entry : logList) {
                // The null test comes first so trim() is never called on null. After trimming, a
                // remark of "   " is dropped and " ok" is kept.
                if (entry.getRemarks() != null && !entry.getRemarks().trim().isEmpty()) comments.add(entry);
            }
        }
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // An absent extra and a list with no usable remarks both end here with an empty list, so
        // both show the empty-state text.
        findViewById(R.id.text).setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new CommentAdapter(comments));
    }

    static class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.Holder> {
        final ArrayList<LogModel> list;

        /**
         * The adapter keeps the list it is given rather than a copy.
         */
        CommentAdapter(ArrayList<LogModel> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            LogModel entry = list.get(position);
            // The role goes in parentheses only when it is neither null nor empty: name "A" with
            // role "B" shows "A (B)", and with role "" shows "A".
            holder.name.setText(entry.getName() + (entry.getRoleType() == null || entry.getRoleType().isEmpty() ? "" : " (" + entry.getRoleType() + ")"));
            holder.date.setText(entry.getDate_time());
            holder.comment.setText(entry.getRemarks());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            /**
             * These views are found once per holder, so binding a recycled row does not search the
             * view tree again.
             */
            final TextView name, date, comment;

            Holder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                date = view.findViewById(R.id.date);
                comment = view.findViewById(R.id.comment);
            }
        }
    }
}
