/*
 * Lists ReviewerModel rows and narrows them by reviewer name through a Filter. getFilter makes a
 * new ReviewerFilter each call; performFiltering builds a list from the full original entries on
 * Filter's worker thread, and publishResults, run on the UI thread, puts that list in shownModels
 * and notifies the adapter, after which getCount, getItem and getView read only it.
 */
package com.solrenex.mAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrenex.R;
import com.solrenex.mModels.ReviewerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reviewer list with a name filter. Rows and count come from shownModels: the list given to the
 * constructor (originalModels) until a filter result replaces it.
 */
public class ReviewerListAdapter extends ArrayAdapter<ReviewerModel> {
    private Context context;
    private List<ReviewerModel> originalModels;
    private List<ReviewerModel> shownModels;

    public ReviewerListAdapter(Context context, List<ReviewerModel> reviewerList) {
        super(context, R.layout.reviewer_item_layout, reviewerList);
        this.context = context;
        this.originalModels = reviewerList;
        this.shownModels = reviewerList;
    }

    @Override
    public int getCount() {
        return shownModels.size();
    }

    @Override
    public ReviewerModel getItem(int position) {
        return shownModels.get(position);
    }

    @Override
    public Filter getFilter() {
        return new ReviewerFilter(this, originalModels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewerModel model = shownModels.get(position);
        // convertView is not reused; each call inflates a new row.
        View rowView = LayoutInflater.from(context).inflate(R.layout.reviewer_item_layout, parent, false);
        if (model != null) {
            TextView mReviewerName = (TextView) rowView.findViewById(R.id.name);
            TextView mAgency = (TextView) rowView.findViewById(R.id.iglemp_contractor);
            TextView mControlRoom = (TextView) rowView.findViewById(R.id.control_room_value);
            TextView mAddress = (TextView) rowView.findViewById(R.id.addressid);
            TextView mDepartment = (TextView) rowView.findViewById(R.id.department);
            ImageView mImage = (ImageView) rowView.findViewById(R.id.image);
            // Concatenating with "" makes a null field show as the text "null" instead of
            // throwing.
            mReviewerName.setText("" + model.getName());
            mDepartment.setText("" + model.getDepartment());
            mAgency.setText("" + model.getAgency());
            mControlRoom.setText("" + model.getControlRoom());
            mAddress.setText("" + model.getAddress());
        }
        return rowView;
    }

    private class ReviewerFilter extends Filter {
        ReviewerListAdapter reviewerListAdapter;
        List<ReviewerModel> originalList;
        List<ReviewerModel> filteredList;

        public ReviewerFilter(ReviewerListAdapter reviewerListAdapter, List<ReviewerModel> originalList) {
            this.reviewerListAdapter = reviewerListAdapter;
            this.originalList = originalList;
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // A new list on every run, handed out as results.values, so the list shown is never
            // changed while it is filtered again.
            filteredList = new ArrayList<>();
            final Filter.FilterResults results = new Filter.FilterResults();

            // Null or empty input restores every original entry. A constraint of only spaces has
            // length above zero but trims to "", and every name contains "", so it also keeps all.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // Both sides are lower-cased, so " AB " becomes "ab" and matches names such as
                // "Cab" or "ABLE".
                final String filterPattern = constraint.toString().toLowerCase().trim();
                // originalModels is the same list given to this filter as originalList, so both
                // branches read the full set.
                for (ReviewerModel model : originalModels) {
                    // getName must be non-null here.
                    if (model.getName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(model);
                    }
                }
            }

            results.values = filteredList;
            // results.count is the size of the new list, zero when nothing matches, which then
            // shows an empty list.
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The filtered list becomes the one shown, and the list redraws.
            shownModels = (List<ReviewerModel>) results.values;
            reviewerListAdapter.notifyDataSetChanged();
        }

    }

}
