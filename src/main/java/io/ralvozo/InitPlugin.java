/*
 * Connects a Cordova JavaScript caller to three Android tasks: registering the device for push
 * messaging, checking a stored session against a remote status endpoint, and fetching a Google
 * OAuth token. execute stores the caller's CallbackContext and dispatches on the action name. Each
 * outcome becomes a JSON string passed to echo, which delivers it to the most recently stored
 * callback. An outcome may be produced at once, in an AsyncTask's onPostExecute or by the local
 * broadcast receiver. The default SharedPreferences carry the state these paths share: session id,
 * push token, account name, auth token and API base URL.
 */
package io.ralvozo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.ralvozo.gcm.RegistrationIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitPlugin extends CordovaPlugin {
    /**
     * Assigned the OAuth scope string each time GetAuthToken runs; being static, it is shared by
     * every instance of the plugin.
     */
    private static String SCOPE = "";

    String TAG = "RalvoZo";

    final Handler handler = new Handler();

    BroadcastReceiver receiver;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    Activity activity;

    Context context;

    Bundle savedInstanceState;

    /**
     * Callback of the latest execute call. echo reports nothing while it is null, so results that
     * arrive before the first execute, such as a registration broadcast, are dropped; each new
     * execute replaces it.
     */
    private CallbackContext connectionCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        connectionCallbackContext = null;
        // The application context serves preference, package and Play services lookups, while the
        // activity is kept for dialogs and for starting services and activities.
        context = this.cordova.getActivity().getApplicationContext();
        activity = this.cordova.getActivity();
        super.initialize(cordova, webView);

        // This must run before registerReceiver below, because the receiver field is null until
        // registerBroadcastReceiver assigns it.
        registerBroadcastReceiver();
        // Listens only for the local "registrationComplete" broadcast; onDestroy unregisters this
        // same instance.
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean valid = false;
        // Rewrites API_BASEURL on every call, before checkExistingSession reads it.
        setEnvironment();
        connectionCallbackContext = callbackContext;
        // args.getString(0) throws JSONException when args has no first element, so execute fails
        // before any action runs.
        PluginResult result = new PluginResult(PluginResult.Status.OK, args.getString(0));
        result.setKeepCallback(true);

        if (action.equals("registerGCM")) {
            registerGCM();
            valid = true;
        } else if (action.equals("registerHasSession")) {
            checkExistingSession();
            valid = true;
        } else if (action.equals("registerAuthToken")) {
            registerAuthToken();
            valid = true;
        }

        // An unmatched action returns false, which Cordova reports to the caller as an invalid
        // action.
        return valid;
    }

    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void onInit() {
        checkExistingSession();
    }

    /**
     * Returns the stored session id with double-quote characters removed, or "" when none is
     * stored.
     */
    public String getExistingSession() {
        String sid = getSharedPreferences().getString("sid", "");
        sid = sid.replace("\"", "");
        if (sid.isEmpty()) {
            sid = "";
        }

        return sid;
    }

    /**
     * "none" marks that no account name is stored; an error object with action "registerAuthToken"
     * is then sent at once and no token request starts. Otherwise GetAuthToken fetches the token
     * off the UI thread and answers through echo.
     */
    public void registerAuthToken() {
        String accountName = getSharedPreferences().getString("accountName", "none");
        if (accountName.equals("none")) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("action", "registerAuthToken");
                ret.put("isError", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            echo(ret.toString());
            return;
        }

        new GetAuthToken().execute(accountName);
    }

    /**
     * With no sid this answers {"sid":"","action":"registerHasSession"} straight away; otherwise
     * it queries the server, and the same action is answered later from isSessionValidAPICallback.
     */
    public void checkExistingSession() {
        // Retrieve session, if exists
        String sid = getSharedPreferences().getString("sid", "");
        sid = sid.replace("\"", "");
        String gcmtoken = getSharedPreferences().getString("GCM_TOKEN", "");
        gcmtoken = gcmtoken.replace("\"", "");
        String baseUrl = getSharedPreferences().getString("API_BASEURL", "https://www.api-host.example");
        baseUrl = baseUrl.replace("\"", "");

        // prepare json
        if (sid.isEmpty()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("sid", "");
                ret.put("action", "registerHasSession");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            echo(ret.toString());
        } else {
            // Get Version
            String api_version = "";
            try {
                // versionName stays "" if the package lookup fails, and the request is still sent
                // with an empty version parameter.
                api_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            // For example, sid abc, push token t1 and version 1.2 give baseUrl +
            // "/api/session/status?sessionId=abc&gcmtoken=t1&version=1.2".
            String myUrl = baseUrl + "/api/session/status?sessionId=" + sid + "&gcmtoken=" + gcmtoken + "&version=" + api_version;

            try {
                // Only queues the background request; this branch sends no reply itself.
                isSessionValidAPI(myUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; for a user-recoverable problem it also
     * shows the platform's resolution dialog before returning false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, Constants.PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }

    public void setEnvironment() {
        // BUILD_TYPE is fixed to "prod", so the second branch always runs.
        String BUILD_TYPE = "prod";
        String API_BASEURL = "";
        if (!BUILD_TYPE.equalsIgnoreCase("prod")) {
            API_BASEURL = "http://192.168.1.3:8080";
        } else {
            API_BASEURL = "https://www.api-host.example";
        }

        // commit writes synchronously, so the value is in place before execute dispatches the
        // action.
        getSharedPreferences().edit().putString("API_BASEURL", API_BASEURL).commit();
    }

    void registerGCM() {
        // Without Play services nothing starts and no reply is sent; the dialog from
        // checkPlayServices is the only feedback.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(context, RegistrationIntentService.class);
            // Nothing is echoed here; the push-registration reply in this class comes from
            // mRegistrationBroadcastReceiver when a "registrationComplete" broadcast arrives.
            activity.startService(intent);
        }
    }

    void registerBroadcastReceiver() {

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "sentTokenToServer" preference decides the outcome. When true, the
                // "gcmtoken" extra is saved as GCM_TOKEN and echoed as
                // {"action":"registerGCM","token":...}. When false or unset, loadURL with isError
                // true echoes a "loadurl" object with errorString "gcmerror" and the account name.
                boolean sentToken = getSharedPreferences().getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    String gcmtoken = intent.getStringExtra("gcmtoken");
                    getSharedPreferences().edit().putString("GCM_TOKEN", gcmtoken).commit();

                    // let's fire cordova success
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("action", "registerGCM");
                        ret.put("token", gcmtoken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    echo(ret.toString());
                } else {
                    loadURL("", true, true, "gcmerror");
                }
            }
        };
    }

    private void loadSplash(Boolean isUpdateAvailable) {
        // Asks the caller to navigate, for example to splash.html?isUpdateAvailable=true.
        loadUrlJS("file:///android_asset/www/splash.html?isUpdateAvailable=" + isUpdateAvailable);
    }

    /**
     * Navigation is sent through the callback as {"action":"loadurl","url":...}; this class does
     * not load the web view itself.
     */
    private void loadUrlJS(String url) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("action", "loadurl");
            ret.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        echo(ret.toString());
    }

    /**
     * Picks one of three replies. isError true gives a "loadurl" object carrying errorString.
     * isError false with isFirstTime true gives a "registerGCM" object with account, push token
     * and authtoken. Otherwise it navigates to friends.html, e.g. "?email=none" when no account is
     * stored.
     */
    private void loadURL(String authtoken, Boolean isFirstTime, Boolean isError, String errorString) {
        String accountName = getSharedPreferences().getString("accountName", "none");
        String gcmtoken = getSharedPreferences().getString("GCM_TOKEN", "");
        gcmtoken = gcmtoken.replace("\"", "");
        if (!isError) {

            if (isFirstTime) {
                //let's fire cordova success
                JSONObject ret = new JSONObject();
                try {
                    ret.put("action", "registerGCM");
                    ret.put("accountName", accountName);
                    ret.put("gcmtoken", gcmtoken);
                    ret.put("authtoken", authtoken);
                    ret.put("isError", isError);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                echo(ret.toString());
            } else {
                loadUrlJS("file:///android_asset/www/friends.html?email=" + accountName);
            }

        } else {
            //let's fire cordova error
            JSONObject ret = new JSONObject();
            try {
                ret.put("action", "loadurl");
                ret.put("accountName", accountName);
                ret.put("errorString", errorString);
                ret.put("isError", isError);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            echo(ret.toString());
        }
    }

    // API Call //////////////////////////////////
    private class GetAuthToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Holds either the token or a string starting "error -"; onPostExecute tells them
            // apart only by that prefix.
            String token = "";

            try {
                // Clear cached token
                String lastAuthToken = getSharedPreferences().getString(Constants.AUTH_TOKEN, "");
                // Clearing the last stored token first makes getToken fetch a new token instead of
                // returning the cached one.
                if (!lastAuthToken.equals("")) {
                    GoogleAuthUtil.clearToken(context, lastAuthToken);
                }

                String accountName = params[0];

                SCOPE = "oauth2:" +
                        "https://www.googleapis.com/auth/userinfo.profile " +
                        "https://www.googleapis.com/auth/userinfo.email";
                // getToken blocks on the network, which is why it runs in doInBackground.
                token = GoogleAuthUtil.getToken(activity, accountName, SCOPE);
                getSharedPreferences().edit().putString(Constants.AUTH_TOKEN, token).commit();
            } catch (final GooglePlayServicesAvailabilityException playEx) {
                // A dialog can only be shown from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(
                                playEx.getConnectionStatusCode(),
                                activity,
                                Constants.AUTH_REQUEST_CODE).show();
                    }
                });
                token = "error - Play Services needed " + playEx;
            } catch (UserRecoverableAuthException userAuthEx) {
                // Start the user recoverable action using the intent returned by
                // getIntent()
                activity.startActivityForResult(
                        userAuthEx.getIntent(),
                        Constants.AUTH_REQUEST_CODE);

                token = "error - Authorization needed " + userAuthEx;
            } catch (IOException transientEx) {
                // network or server error, the call is expected to succeed if you try again later.
                // Don't attempt to call again immediately - the request is likely to
                // fail, you'll hit quotas or back-off.
                token = "error - Network error " + transientEx;
            } catch (GoogleAuthException authEx) {
                // Failure. The call is not expected to ever succeed so it should not be
                // retried.
                token = "error - Other auth error " + authEx;
            }
            return token;
        }

        @Override
        protected void onPostExecute(String result) {
            // Every failure is reported the same way, with errorString "GetAuthTokenErr"; the
            // detailed text in result is not passed on.
            if (result.startsWith("error -")) {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("action", "registerAuthToken");
                    ret.put("errorString", "GetAuthTokenErr");
                    ret.put("isError", true);
                    echo(ret.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("action", "registerAuthToken");
                    ret.put("token", result);
                    ret.put("username", getSharedPreferences().getString("accountName", "none"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                echo(ret.toString());
            }
        }
    }

    private class IsSessionValidTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            URL obj = null;
            try {
                try {
                    obj = new URL(params[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                // Only connecting is limited to 10 seconds; no read timeout is set.
                con.setConnectTimeout(10000);
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/json");

                int responseCode = con.getResponseCode();
                System.out.println("\nSending 'GET' request to URL : " + obj.toString());
                System.out.println("Response Code : " + responseCode);

                // For a 4xx or 5xx status getInputStream throws IOException, so such responses end
                // in the catch and yield "".
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops line breaks, so the body becomes one string; JSON parsing is
                // unaffected.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                return response.toString();
            } catch (IOException e) {

                // An empty string makes new JSONObject throw in isSessionValidAPICallback, which
                // then reports no session.
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            isSessionValidAPICallback(result);

        }
    }

    /**
     * Returns at once; the result reaches isSessionValidAPICallback on the UI thread later.
     */
    private void isSessionValidAPI(String url) throws Exception {
        IsSessionValidTask isSessionValidTask = new IsSessionValidTask();
        isSessionValidTask.execute(url);

    }

    /**
     * The response must contain both "isUpdateAvailable" and "userId". A missing key, a malformed
     * body or "" leads to checkExistingSession_fail. When an update is flagged, the splash page is
     * requested and isValid is never read. For example,
     * {"isUpdateAvailable":false,"userId":"7","isValid":true} stores userId 7 and echoes the
     * stored sid, while "isValid":false echoes an empty sid.
     */
    private void isSessionValidAPICallback(String result) {
        Boolean isValid = false;
        Boolean isUpdateAvailable;
        try {
            JSONObject json = new JSONObject(result);
            isUpdateAvailable = json.getBoolean("isUpdateAvailable");
            String userId = json.getString("userId");
            // userId is saved before the update and validity checks, so it is stored even when the
            // session turns out invalid.
            getSharedPreferences().edit().putString("userId", userId).commit();

        } catch (JSONException e) {
            e.printStackTrace();
            checkExistingSession_fail();
            return;
        }

        if (isUpdateAvailable) {
            loadSplash(isUpdateAvailable);
        } else {
            try {
                if (!result.equalsIgnoreCase("")) {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("isValid")) {
                        isValid = true;
                    }
                }
            } catch (JSONException e) {
                checkExistingSession_fail();
                e.printStackTrace();
                return;
            }
            if (isValid) {
                checkExistingSession_success(result);
            } else {
                checkExistingSession_fail();
            }
        }
    }

    /**
     * Replies with the locally stored sid, double quotes stripped, under action
     * "registerHasSession".
     */
    void checkExistingSession_success(String result){
        // let's fire cordova success
        JSONObject ret = new JSONObject();
        try {
            String sid = getSharedPreferences().getString("sid", "");
            sid = sid.replace("\"", "");
            ret.put("sid", sid);
            ret.put("action", "registerHasSession");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        echo(ret.toString());
    }

    /**
     * Same reply shape as the no-session case in checkExistingSession, so the caller sees one
     * format for every missing or invalid session.
     */
    void checkExistingSession_fail(){
        JSONObject ret = new JSONObject();
        try {
            ret.put("sid", "");
            ret.put("action", "registerHasSession");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        echo(ret.toString());
    }

    /**
     * setKeepCallback(true) keeps the JavaScript callback open, so one callback receives every
     * later result. A null or empty string sends an error instead. Each caller in this class
     * passes JSONObject.toString(), which is never empty.
     */
    private void echo(String jsonString) {
        if (connectionCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonString);
            result.setKeepCallback(true);
            if (jsonString != null && jsonString.length() > 0) {
                connectionCallbackContext.sendPluginResult(result);
            } else {
                connectionCallbackContext.error("Expected one non-empty string argument.");
            }
        }
    }

}
