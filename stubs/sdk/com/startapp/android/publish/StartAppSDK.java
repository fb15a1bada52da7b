// Stand-in for the StartApp ads SDK's entry point (stubs/, see README): it reaches no server and
// only logs what it is asked to do.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {
    static final String TAG = "StartAppStub";
    private static int session;

    public static void init(Context context, String appId, SDKAdPreferences preferences) {
        Log.i(TAG, "init " + appId + " (" + preferences + ")");
    }

    public static void startNewSession(Context context) {
        Log.i(TAG, "new session " + (++session));
    }
}
