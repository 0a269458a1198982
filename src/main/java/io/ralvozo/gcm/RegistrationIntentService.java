package io.ralvozo.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import io.ralvozo.Constants;

import java.io.IOException;

/**
 * Fetches the GCM token, subscribes to topics and broadcasts when registration has completed.
 */
public class RegistrationIntentService extends IntentService {

    /**
     * Names the worker thread.
     */
    public RegistrationIntentService() {
        super("RalvoZo");
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String returnToken = "";
        // String literals are interned, so every lock on "RalvoZo" in the process shares the same
        // monitor.
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized ("RalvoZo") {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                String token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // If subscribeTopics throws, the token is not stored and sentTokenToServer becomes
                // false.
                sendRegistrationToServer(token);
                returnToken = token;
                subscribeTopics(token);

                // You should store a boolean that indicates whether the generated token has been
                // sent to your server. If the boolean is false, send the token to your server,
                // otherwise your server should have already received the token.
                sharedPreferences.edit().putString("GCM_TOKEN", token).commit();
                // commit writes synchronously, which is acceptable on this worker thread.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).commit();
            }
        } catch (Exception aException) {
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).commit();
        }

        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent whether or not registration succeeded; gcmtoken is "" when it failed.
        registrationComplete.putExtra("gcmtoken", returnToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to third-party servers.
     * <p/>
     * Modify this method to associate the user's GCM registration token with any server-side account
     * maintained by your application.
     *
     * @param aToken The new token.
     */
    private void sendRegistrationToServer(String aToken) {
        // Add custom implementation, as needed.
    }

    /**
     * Subscribe to the GCM topics returned by Constants.getTopics().
     *
     * @param aToken GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String aToken) throws IOException {
        // Each topic gets the "/topics/" prefix. The first failing subscribe stops the remaining
        // ones.
        for (String tTopic : Constants.getTopics()) {
            GcmPubSub.getInstance(this).subscribe(aToken, "/topics/" + tTopic, null);
        }
    }
}
