package com.solrenex.mAdapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Names for an AutoCompleteTextView, one row each in the given layout. The dropdown always lists
 * every name in the given order: callers index their own list with the picked position.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

    private final Filter allNames = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public AutoCompleteAdapter(Context context, int layoutRes, ArrayList<String> names) {
        super(context, layoutRes, names);
    }

    @Override
    public Filter getFilter() {
        return allNames;
    }
}
