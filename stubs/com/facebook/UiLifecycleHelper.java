// Stand-in for the Facebook SDK's UiLifecycleHelper: takes the lifecycle calls and, on resume,
// reports the active session's state (if there is an active session) to the callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            callback.call(session, session.getState(), null);
        }
    }

    /**
     * Empty in this stub, whereas the SDK's helper passes this result on to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
