/*
 * Binds a list of ControlRoom entries to item_controlroom_list rows, showing each name and tinting
 * with colorAccent the row whose raw name equals the static
 * SelectRoleActivity.selected_control_room, all others white. A listener passed to
 * setOnItemClickListener is attached to rows as they are bound, so it has to be set before the
 * list is shown for every row to react to taps.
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
import com.solrenex.mActivities.SelectRoleActivity;
import com.solrenex.mModels.ControlRoom;

import java.util.ArrayList;

public class ControlRoomAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Held by reference: getItemCount and bind read it at call time, so changes to the caller's
     * list show after a notify call.
     */
    ArrayList<ControlRoom> controlRoomList;

    public ControlRoomAdapter(Context context, ArrayList<ControlRoom> controlRoomList) {
        this.context=context;
        this.controlRoomList=controlRoomList;
    }

    /**
     * Stays null until setOnItemClickListener is called; bind then leaves taps unhandled.
     */
    private OnItemClickListener mItemClickListener;
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_controlroom_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((MyViewHolder) holder).bind(context,controlRoomList, position, mItemClickListener);
    }

    @Override
    public int getItemCount() {
        return controlRoomList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public MyViewHolder(@NonNull View convertView) {
            super(convertView);
            text = convertView.findViewById(R.id.text);
        }

        public void bind(Context context, final ArrayList<ControlRoom> controlRoomList, final int position, final OnItemClickListener mItemClickListener){
            // Only the shown text turns "&amp;" into "&"; the check below uses the raw name, so
            // the stored selection must be the raw form.
            String name = controlRoomList.get(position).getName().replace("&amp;","&");
            text.setText(name);

            // String.equals is case-sensitive and needs selected_control_room to be non-null. Both
            // branches set a background, so a recycled row never keeps an earlier highlight.
            if(SelectRoleActivity.selected_control_room.equals(controlRoomList.get(position).getName())){
                text.setBackgroundResource(R.color.colorAccent);
            } else {
                text.setBackgroundResource(R.color.white);
            }

            // A tap on the row hands the TextView and the position captured at bind time to the
            // listener.
            if(mItemClickListener!=null){
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mItemClickListener.onItemClick(text,position);
                    }
                });
            }

        }
    }
}
