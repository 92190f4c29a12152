// Stand-in for Google Play services location's LocationRequest (play-services-location), which
// can't run here: it only carries the settings FusedLocationProviderClient reads.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Starts at high accuracy in this stub, while the create() of Play services defaults to
     * balanced power accuracy.
     */
    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
