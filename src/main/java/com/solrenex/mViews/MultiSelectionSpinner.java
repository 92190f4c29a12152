package com.solrenex.mViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.solrenex.mModels.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A spinner that opens a multiple-choice dialog instead of its dropdown. It shows the selected
 * names joined by ", " and keeps each Item's selected flag in step.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface ItemClickListener {
        void onClick(ArrayList<Item> selected);
    }

    private final ArrayList<Item> items = new ArrayList<>();
    private boolean[] checked = new boolean[0];
    private ItemClickListener listener;
    private ArrayAdapter<String> textAdapter;
    private AlertDialog dialog;

    public MultiSelectionSpinner(Context context) {
        super(context);
        init();
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        setAdapter(textAdapter);
        showSelection();
    }

    /**
     * Replaces the entries with a copy of the list, selected as their flags say. The flag argument
     * is accepted as the callers pass it and changes nothing.
     */
    public void setItems(ArrayList<Item> newItems, boolean flag) {
        items.clear();
        items.addAll(newItems);
        checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            checked[i] = items.get(i).isSelected();
        }
        showSelection();
    }

    // Called after each tick or untick in the dialog, with the items then selected.
    public void setItemSelectListener(ItemClickListener listener) {
        this.listener = listener;
    }

    // A new list of the selected items, in the spinner's order.
    public ArrayList<Item> getSelectedItems() {
        ArrayList<Item> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    /**
     * Selects exactly the entries named in the list (all others are unselected), in the open
     * dialog too. The listener is not called.
     */
    public void setSelection(List<Item> selection) {
        Set<String> names = new HashSet<>();
        for (Item item : selection) {
            names.add(item.getName());
        }
        for (int i = 0; i < items.size(); i++) {
            checked[i] = names.contains(items.get(i).getName());
            items.get(i).setSelected(checked[i]);
            if (dialog != null && dialog.isShowing()) {
                dialog.getListView().setItemChecked(i, checked[i]);
            }
        }
        showSelection();
    }

    @Override
    public boolean performClick() {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names, checked, this)
                .setPositiveButton("OK", (d, which) -> d.dismiss())
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        if (which < 0 || which >= items.size()) {
            return;
        }
        checked[which] = isChecked;
        items.get(which).setSelected(isChecked);
        showSelection();
        if (listener != null) {
            listener.onClick(getSelectedItems());
        }
    }

    private void showSelection() {
        ArrayList<String> names = new ArrayList<>();
        for (Item item : getSelectedItems()) {
            names.add(item.getName());
        }
        textAdapter.clear();
        textAdapter.add(TextUtils.join(", ", names));
        setSelection(0);
    }
}
