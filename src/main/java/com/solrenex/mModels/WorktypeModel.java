package com.solrenex.mModels;

import java.util.ArrayList;

/**
 * A work type with its jobs. isWorkOnPredefinedLocation is "1" when the location is picked from
 * the control room's list.
 */
public class WorktypeModel {

    String workTypeID, workType, isWorkOnPredefinedLocation;
    ArrayList<JobLocation> jobs;

    public WorktypeModel(String workTypeID, String workType, String isWorkOnPredefinedLocation, ArrayList<JobLocation> jobs) {
        this.workTypeID = workTypeID;
        this.workType = workType;
        this.isWorkOnPredefinedLocation = isWorkOnPredefinedLocation;
        this.jobs = jobs;
    }

    public String getWorkTypeID() {
        return workTypeID;
    }

    public String getWorkType() {
        return workType;
    }

    public String getIsWorkOnPredefinedLocation() {
        return isWorkOnPredefinedLocation;
    }
}
