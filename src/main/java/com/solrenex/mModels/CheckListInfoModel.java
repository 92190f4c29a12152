/*
 * Holds one checklist's header, meaning its ID, title, description and permit type, together with
 * its items in a map from Integer key to CheckListModel. It implements Serializable, so a whole
 * checklist and its items can go through Java serialization in one step.
 */
package com.solrenex.mModels;

import java.io.Serializable;
import java.util.TreeMap;

public class CheckListInfoModel implements Serializable {
    private String CheckListID, CheckListTitle, Description, PermitType;
    /**
     * Items are ordered by their Integer key, since a TreeMap iterates in ascending key order;
     * items put in under keys 3, 1, 2 come back as 1, 2, 3.
     */
    private TreeMap<Integer, CheckListModel> checklistArr1;

    public String getCheckListID() {
        return CheckListID;
    }

    public void setCheckListID(String checkListID) {
        CheckListID = checkListID;
    }

    public String getCheckListTitle() {
        return CheckListTitle;
    }

    public void setCheckListTitle(String checkListTitle) {
        CheckListTitle = checkListTitle;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getPermitType() {
        return PermitType;
    }

    public void setPermitType(String permitType) {
        PermitType = permitType;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's changes show up in this object; it
     * is null until setChecklist is called.
     */
    public TreeMap<Integer, CheckListModel> getChecklist() {
        return checklistArr1;
    }

    public void setChecklist(TreeMap<Integer, CheckListModel> checklistArr) {
        this.checklistArr1 = checklistArr;
    }
}
