/*
 * Binds each PermitModel to a card inflated from item_permit_list. The click listener is
 * registered separately, and the holder's click handler calls it with the row's current adapter
 * position. A permit's filter label goes to one of two views, or to neither, depending on its
 * value. Only control room and location pass through shown().
 */
package com.solrenex.mAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mModels.PermitModel;

import java.util.ArrayList;

/**
 * The permits of a list screen, one card each. The permit's filter label shows as its type
 * ("Hot", "Cold") or its status ("Fresh", "Reinitiated"); rows without a label show neither.
 */
public class PermitListAdapter extends RecyclerView.Adapter<PermitListAdapter.MyViewHolder> {

    /**
     * Receives the clicked row's position, which the caller uses to look up its own permit.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    Context context;
    ArrayList<PermitModel> list;
    /**
     * This stays null until setOnItemClickListener is called, and taps are ignored while it is
     * null.
     */
    private OnItemClickListener mItemClickListener;

    public PermitListAdapter(Context context, ArrayList<PermitModel> list) {
        this.context = context;
        this.list = list;
    }

    // The position is an index into the list this adapter was made with.
    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permit_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        PermitModel permit = list.get(position);
        // A null filter is treated as "", so the comparisons and isEmpty below cannot throw.
        String filter = permit.getFilter() == null ? "" : permit.getFilter();
        // The match ignores case, so "HOT" and "cold" also count as types.
        boolean isType = filter.equalsIgnoreCase("Hot") || filter.equalsIgnoreCase("Cold");
        holder.permit_id.setText("Permit ID: " + permit.getPermit_id());
        holder.permit_type.setText(filter);
        // Both views get the text and only visibility differs. "Hot" shows permit_type alone,
        // "Fresh" shows permit_status alone, and "" hides both.
        holder.permit_type.setVisibility(isType ? View.VISIBLE : View.GONE);
        holder.permit_status.setText(filter);
        holder.permit_status.setVisibility(!isType && !filter.isEmpty() ? View.VISIBLE : View.GONE);
        holder.requester.setText("Requester: " + permit.getRequesterName());
        // Only control room and location go through shown(), so a null there prints as nothing
        // after the label.
        holder.control_room.setText("Control Room: " + shown(permit.getControl_room()));
        holder.work_type.setText("Work Type: " + permit.getWork_type());
        holder.contractor.setText("Vendor: " + permit.getVendor_name());
        holder.location.setText("Location: " + shown(permit.getLocation()));
    }

    // null shows as "".
    private static String shown(String value) {
        return value == null ? "" : value;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * This is an inner class rather than a static one, so its click handler reads the adapter's
     * listener at click time, including one set after binding.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView permit_id, permit_type, permit_status, requester, control_room, work_type, contractor, location;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            permit_id = itemView.findViewById(R.id.permit_id);
            permit_type = itemView.findViewById(R.id.permit_type);
            permit_status = itemView.findViewById(R.id.permit_status);
            requester = itemView.findViewById(R.id.requester);
            control_room = itemView.findViewById(R.id.control_room);
            work_type = itemView.findViewById(R.id.work_type);
            contractor = itemView.findViewById(R.id.contractor);
            location = itemView.findViewById(R.id.location);
            itemView.setOnClickListener(v -> {
                // The position is read at click time, not captured at bind time, so it stays
                // correct after items move. NO_POSITION, which a row has while being removed or
                // laid out, is skipped.
                int position = getAdapterPosition();
                if (mItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(position);
                }
            });
        }
    }
}
