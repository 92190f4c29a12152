package com.solrenex.mAdapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Names for an AutoCompleteTextView, one row each in the given layout. Filtering is ArrayAdapter's:
 * a name matches when it or one of its words starts with the typed text, ignoring case.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

    public AutoCompleteAdapter(Context context, int layoutRes, ArrayList<String> names) {
        super(context, layoutRes, names);
    }
}
