package com.solrenex.mModels;

/**
 * A role card: the role name and "selected" or "unselected". A change of status is made by
 * replacing the Role.
 */
public class Role {

    String user, status;

    public Role(String user, String status) {
        this.user = user;
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }
}
