package com.solrenex.mAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrenex.R;
import com.solrenex.mModels.ReviewerResponseModel;
import com.solrenex.mUtils.DateUtils;
import com.solrenex.mUtils.DialogUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ReviewResponseAdapter extends RecyclerView.Adapter<ReviewResponseAdapter.MyViewHolder> {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView approvalTime, approvalstatus, reviewedby,role_type;
        ImageView sitepicture;


        public MyViewHolder(View view) {
            super(view);
            reviewedby = view.findViewById(R.id.reviewedby);
            approvalstatus = view.findViewById(R.id.approvalstatus);
            approvalTime = view.findViewById(R.id.approvalTime);
            role_type = view.findViewById(R.id.role_type);
            sitepicture= view.findViewById(R.id.sitepicture);;
        }
    }


    private List<ReviewerResponseModel> responseAdapterList;
    Context context;

    public ReviewResponseAdapter(Context context,ArrayList<ReviewerResponseModel> responseAdapterList) {
        this.responseAdapterList = responseAdapterList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reviewresponse_adapter, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        holder.approvalstatus.setText(this.responseAdapterList.get(position).getApprovalStatus());
        // DateUtils.changeDateFormat gets a day-first and a month-first pattern along with the
        // stored time.
        holder.approvalTime.setText(DateUtils.changeDateFormat("dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", this.responseAdapterList.get(position).getApprovalTime()));

        // getApprovalStatus must be non-null here, as equalsIgnoreCase is called on it.
        if (this.responseAdapterList.get(position).getApprovalStatus().equalsIgnoreCase("No Ok")
                || this.responseAdapterList.get(position).getApprovalStatus().equalsIgnoreCase("Rejected")) {
            holder.approvalstatus.setBackgroundColor(context.getResources().getColor(R.color.red));
        } else {
            holder.approvalstatus.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        holder.reviewedby.setText(this.responseAdapterList.get(position).getReviewedBy());

        // Read once here so the click listener below captures this row's model rather than a
        // position.
        final ReviewerResponseModel responseModel = this.responseAdapterList.get(position);
        try {
            if (responseModel.getPhoto() != null) {
                // Made visible again because a recycled holder may have been hidden by an earlier
                // row.
                holder.sitepicture.setVisibility(View.VISIBLE);
                        // The test uses contains, so a URL anywhere in the string takes this
                        // branch.
                        if (responseModel.getPhoto().contains("http://") || (responseModel.getPhoto().contains("https://"))) {
                            Picasso.get().load(responseModel.getPhoto()).placeholder(R.drawable.placeholderimage).into(holder.sitepicture);//load image here in Image View
                            holder.sitepicture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // context must be an Activity for this cast; the tap runs
                                    // after onBindViewHolder returns, so the try around it does
                                    // not cover it.
                                    DialogUtil.showImage((Activity) context, responseModel.getPhoto(),null);
                                }
                            });
                        } else {
                            // A reused holder drops the earlier row's pending load and tap.
                            Picasso.get().cancelRequest(holder.sitepicture);
                            holder.sitepicture.setOnClickListener(null);
                            // Base64.decode throws IllegalArgumentException on bad input, which
                            // the catch turns into a hidden image; BitmapFactory.decodeByteArray
                            // returns null for bytes that are not an image, leaving the view
                            // blank.
                            Bitmap bitmap = getBitmapFromBase64(responseModel.getPhoto());
                            holder.sitepicture.setImageBitmap(bitmap);
                        }
            } else {
                holder.sitepicture.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
            holder.sitepicture.setVisibility(View.GONE);
        }

        // A null role type shows "Reviewer".
        if(this.responseAdapterList.get(position).getRoleType()!=null){
            holder.role_type.setText(this.responseAdapterList.get(position).getRoleType());
        }
        else{
            holder.role_type.setText("Reviewer");
        }
    }

    @Override
    public int getItemCount() {
        return responseAdapterList.size();
    }

    public Bitmap getBitmapFromBase64(String encodedImage)
    {
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
