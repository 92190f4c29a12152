package com.solrenex.mUtils;

/**
 * The key the backend expects as the "v" parameter.
 */
public class AppApiKey {

    public static String getAPIKey() {
        return "API_KEY_PLACEHOLDER";
    }
}
