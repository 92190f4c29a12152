package com.solrenex.mUtils;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The one HTTP client every screen uses. Its callbacks come on the main looper.
 */
public class Constants {

    private static AsyncHttpClient client;

    /**
     * Made on the first call: 50 s connect and response timeouts, one retry after 5 s.
     */
    public static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setTimeout(50000);
            client.setMaxRetriesAndTimeout(1, 5000);
        }
        return client;
    }
}
