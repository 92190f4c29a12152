package com.solrenex.mUtils;

/**
 * The key the backend expects as the "v" parameter.
 */
public class AppApiKey {

    // The same value ChangePasswordActivity writes into its URL.
    public static String getAPIKey() {
        return "API_KEY_PLACEHOLDER";
    }
}
