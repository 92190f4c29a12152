package com.solrenex.mModels;

/**
 * A control room the user can pick on the role screen.
 */
public class ControlRoom {

    String id, name;

    public ControlRoom(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
