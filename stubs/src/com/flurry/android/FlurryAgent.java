// Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves here:
// only the calls the app makes; sessions are logged, nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "end session " + context.getClass().getSimpleName());
    }
}
