/*
 * Describes one option of a checklist item by ID, name and value, plus a checked flag that the
 * holder sets; it implements Serializable so it can be serialized inside CheckListModel.
 */
package com.solrenex.mModels;

import java.io.Serializable;

public class CheckListOptionsModel implements Serializable {
    private String OptionID;
    private String OptionName;
    private String optionValue;
    /**
     * Defaults to false, so a new option reads as unchecked until setChecked(true) is called.
     */
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionID() {
        return OptionID;
    }

    public void setOptionID(String optionID) {
        OptionID = optionID;
    }

    public String getOptionName() {
        return OptionName;
    }

    public void setOptionName(String optionName) {
        OptionName = optionName;
    }
}
