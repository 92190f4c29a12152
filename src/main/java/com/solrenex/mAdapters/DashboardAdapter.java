/*
 * Shows dashboard tiles from a list of DashboardModel, each with text, count, icon and a count
 * colour taken from its model. A tap opens an activity chosen by the label the tile currently
 * shows: "Insert Physical Permit" opens InsertPhysicalActivity, and any other label opens
 * PermitListingActivity with a selected_status extra. The click handler is set once per holder and
 * reads the label at tap time, so it follows whichever row the holder is bound to.
 */
package com.solrenex.mAdapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mActivities.InsertPhysicalActivity;
import com.solrenex.mActivities.PermitListingActivity;
import com.solrenex.mModels.DashboardModel;

import java.util.ArrayList;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.MyViewHolder> {

    Context context;
    ArrayList<DashboardModel> list;

    public DashboardAdapter(Context context,  ArrayList<DashboardModel> list)
    {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter's context both inflates rows and starts activities from taps.
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_item_adapter,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView text;
        TextView count;
        ImageView image;
        CardView  layout;

        public MyViewHolder(View view)
        {
            super(view);
            text =  view.findViewById(R.id.text);
            count = view.findViewById(R.id.count);
            image = view.findViewById(R.id.image);
            layout = view.findViewById(R.id.layout_front);
            layout.setOnClickListener(clicked -> {
                // The tile is disabled only while the handler runs and enabled again at its end.
                layout.setEnabled(false);
                String label = text.getText().toString();
                if(label.equalsIgnoreCase("Insert Physical Permit")){
                    Intent intent = new Intent(context, InsertPhysicalActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, PermitListingActivity.class);
                    // Labels match ignoring case. "Physical Permit" is sent as "PhysicalPermit",
                    // without the space; any other label is sent as shown, so a tile labelled
                    // "Closed" passes "Closed".
                    if(label.equalsIgnoreCase("Physical Permit")){
                        intent.putExtra("selected_status","PhysicalPermit");
                    } else {
                        intent.putExtra("selected_status",label);
                    }
                    context.startActivity(intent);
                }
                layout.setEnabled(true);
            });
        }

        public void bind(DashboardModel dashboardModel){
            text.setText(dashboardModel.getText());
            count.setText(dashboardModel.getCount());
            image.setImageResource(dashboardModel.getImage());
            // getText_color gives a colour resource id, resolved to a colour through the context.
            count.setTextColor(context.getResources().getColor(dashboardModel.getText_color()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only ever reused for the same
        // position.
        return position;
    }

    public interface OnItemClickListener{
        public void onItemClick(int position);
    }
}
