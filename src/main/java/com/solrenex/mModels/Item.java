package com.solrenex.mModels;

/**
 * An entry of MultiSelectionSpinner; the spinner keeps its selected flag up to date.
 */
public class Item {

    String name;
    boolean selected;

    public Item(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
