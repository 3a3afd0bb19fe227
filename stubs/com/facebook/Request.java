// Stand-in for the Facebook SDK's Request: there is no network service here, so every request
// answers its callback with a null user and a Response carrying an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    /**
     * Told the result of a request for a user.
     */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    /**
     * A request for the session's own user; the session is not used.
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    /**
     * Returns at once; the callback (if any) is called later on the main thread.
     */
    public void executeAsync() {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(null, new Response("no network service available"));
            }
        });
    }
}
