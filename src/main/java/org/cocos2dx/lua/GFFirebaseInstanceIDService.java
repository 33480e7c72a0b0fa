package org.cocos2dx.lua;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives refreshes of the Firebase instance-ID token.
 */
public class GFFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "GFFirebaseInstanceIDService";

    /**
     * Called when the InstanceID token is updated, including when it is first generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is logged as given and may be null if none is available yet.
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The token goes nowhere beyond the log and this empty hook.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Currently does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
