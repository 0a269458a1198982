package io.ralvozo;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jirbo.adcolony.AdColony;

import java.io.IOException;
import java.util.Calendar;

import net.devonix.cordova.FileChooser;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class Hack extends CordovaActivity implements CordovaInterface {

    String TAG = "RalvoZo";
    SharedPreferences sharedPreferences;
    Bundle savedInstanceState;
    private static String SCOPE = "";

    /**
     * Set by either startActivityForResult override or setActivityResultCallback and never
     * cleared, so each later activity result still reaches the same plugin.
     */
    CordovaPlugin activityResultCallback;
    /**
     * Holds the intent still waiting to be handled; onResume reads it and then nulls it, so a
     * resume without a new intent does not repeat the share or push handling.
     */
    private Intent lastIntent;

    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    private Activity mActivity;

    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 40;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_ACCESS = 41;

    /**
     * Refills the counter to 10; commit writes synchronously, so a read right after sees the new
     * value.
     */
    private void resetHacksLeft() {
        sharedPreferences.edit().putInt("hacksLeft", 10).commit();
    }

    /**
     * Starts from 10 when the key is absent, so a first call with h = 3 stores 13; the sum has no
     * upper bound, so the count can stay above 10.
     */
    private void addHacksLeft(int h) {
        int hacksLeft = sharedPreferences.getInt("hacksLeft", 10);
        hacksLeft+=h;

        sharedPreferences.edit().putInt("hacksLeft", hacksLeft).commit();
    }

    /**
     * Day 99 marks "never checked", since DAY_OF_MONTH runs 1 to 31, so the first run only records
     * the day. Example: stored day 5, today 6, hacksLeft 3, refilled to 10; with hacksLeft 12 it
     * stays 12.
     */
    private void resetHacksLeftBasedOnDay() {
        int hacksLeft = sharedPreferences.getInt("hacksLeft", 10);
        int hacksLeftCheckDayOfMonth = sharedPreferences.getInt("hacksLeftCheckDayOfMonth", 99);
        Calendar cal = Calendar.getInstance();
        int todayInt = cal.get(Calendar.DAY_OF_MONTH);

        if(hacksLeftCheckDayOfMonth != 99) {
            if( (todayInt != hacksLeftCheckDayOfMonth) && (hacksLeft < 10) ) {
                 resetHacksLeft();
            }
        }
        // Recorded on every call, so the next refill needs a day change after this resume.
        sharedPreferences.edit().putInt("hacksLeftCheckDayOfMonth", todayInt).commit();
    }

    /**
     * Logs each key with its value and the runtime class name of the value.
     */
    private void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d(TAG, "Bundle " + String.format("%s %s (%s)", key,  value.toString(), value.getClass().getName()));
        }
    }

    /**
     * getBoolean yields false for a missing key, so only an explicit true counts; in that case the
     * notification is also cancelled before returning true.
     */
    private boolean isFromNotification(Bundle b) {
        if (b != null) {
            logBundle(b);
            boolean isFromNotification = b.getBoolean("isFromNotification");
            if(isFromNotification) {
                Log.d(TAG, "=========isFromNotification "+isFromNotification);
                ExecutorService.cancelNotification(this);
                return true;
            }
            else {
                Log.d(TAG, "=========isFromNotification "+isFromNotification);
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The activity does not finish on back; the web page receives a 'backbutton' document
        // event and decides what to do.
        appView.loadUrl("javascript:cordova.fireDocumentEvent('backbutton');");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdColony.resume(this);

        // Runs on every resume, so pages always read the base URL that Constants currently
        // returns.
        setEnvironment();
        resetHacksLeftBasedOnDay();

        Bundle pushBundle = null;
        Bundle b = null;
        if(lastIntent!=null && lastIntent.getExtras()!=null) {
            b = lastIntent.getExtras();
            pushBundle = b.getBundle("pushBundle");
            // A handled share switches an open page to friends.html through JavaScript, keeping
            // the existing WebView; with no page loaded yet it loads init.html instead.
            if (handleIncomingData(lastIntent, true)) {
                if (appView != null && appView.getUrl() != null)
                    appView.loadUrl("javascript:window.location='file:///android_asset/www/friends.html';");
                else
                    loadInitPage();
            }
        }
        lastIntent = null;
        if(b!=null) {
            Log.d(TAG, "Extras: "+b.toString());
            // A "webconfirm" task takes priority: both extras are URI-encoded into the page query,
            // and the early return skips all push and account handling.
            if(b.getString("task","").equalsIgnoreCase("webconfirm")) {
                super.loadUrl("file:///android_asset/www/webconfirm.html?url="+Uri.encode(b.getString("url"))+"&username="+Uri.encode(b.getString("senderUsername")));
                return;
            }
        }
        if (pushBundle != null && isFromNotification(pushBundle)) {
            // The literal string "null" is treated like a missing id, so only a real sender id
            // opens the history page.
            if((pushBundle.getString("senderUserId")!=null) && !pushBundle.getString("senderUserId").isEmpty() && !pushBundle.getString("senderUserId").equalsIgnoreCase("null")) {
                Log.d(TAG, "onResume->isFromNotification=true&senderUserId="+pushBundle.getString("senderUserId"));
                // Only spaces in the username are encoded. For example, "Ann Lee" becomes
                // "Ann%20Lee", while senderUserId is inserted as is.
                String url = "file:///android_asset/www/history.html?senderUserId="+pushBundle.getString("senderUserId")+"&senderUsername="+pushBundle.getString("senderUsername").replace(" ", "%20");
                // Avoids reloading when the same history URL is already showing.
                if (appView == null || appView.getUrl() == null || !appView.getUrl().equals(url)) {
                    Log.d(TAG, "onResume-> URL diff. appView="+(appView != null ? appView.getUrl() : null)+" ulr="+url);
                    // The URL goes inside a single-quoted JavaScript literal, so it is escaped
                    // first to stop quotes or backslashes from ending the string.
                    if (appView != null && appView.getUrl() != null)
                        appView.loadUrl("javascript:window.location='" + toJsStringContent(url) + "';");
                    else
                        super.loadUrl(url);
                }
            }
            else {
                // Push bundles without a usable sender are dispatched by subtype, and the account
                // check then runs only if no page has loaded yet.
                handleBroadcastNotification(pushBundle);
                if (appView == null || appView.getUrl() == null)
                    checkForAccount();
            }
        }
        else {
            // Resuming over an already loaded page leaves it as it is; only a fresh WebView gets
            // the account check.
            if (appView == null || appView.getUrl() == null)
                checkForAccount();
        }
    }

    private static String toJsStringContent(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ":/._-?=&".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Subtypes "i", "a", "v" and "u" each have their own branch; a null or unknown subtype does
     * nothing.
     */
    private void handleBroadcastNotification(Bundle b) {
        String type = b.getString("subtype");
        if(type!=null) {
            if(type.equals("i")) {
                if (appView == null || appView.getUrl() == null)
                    checkForAccount();
            }
            if(type.equals("a")) {
                // A missing or non-numeric "add" makes parseInt throw NumberFormatException.
                // Example: "5" with 3 left stores 8.
                int add = Integer.parseInt(b.getString("add"));
                addHacksLeft(add);
                playSound("www/audio/compressed/success.ogg");

                // Assigning the location to itself reloads the current page so it shows the new
                // counter.
                if (appView != null && appView.getUrl() != null)
                    appView.loadUrl("javascript:window.location=window.location;");
                else
                    checkForAccount();
            }
            if(type.equals("v")) {
                if (appView != null && appView.getUrl()!=null)
                    appView.loadUrl("javascript:window.location='file:///android_asset/www/splash.html?isUpdateAvailable=true';");
                else
                    loadUrl("file:///android_asset/www/splash.html?isUpdateAvailable=true");
            }
            // Opens the given URL in an external viewer through ACTION_VIEW, then reloads or
            // starts the page as above.
            if(type.equals("u")) {
                String url =  b.getString("url");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                if (appView != null && appView.getUrl() != null)
                    appView.loadUrl("javascript:window.location=window.location;");
                else
                    checkForAccount();
            }
        }
    }

    /**
     * Uses a new MediaPlayer per call, reading the sound from the APK assets; prepare runs
     * synchronously, and the completion listener releases the player once playback ends.
     */
    private synchronized void playSound(String sound) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        try {
            AssetFileDescriptor afd = getAssets().openFd(sound);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "Playing sound");
                    mp.release();

                }
            });
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches AdColony.resume in onResume.
        com.jirbo.adcolony.AdColony.pause();
    }

    /**
     * Copies Constants.getApiBaseurl() into the "API_BASEURL" preference.
     */
    public void setEnvironment() {

        String API_BASEURL = Constants.getApiBaseurl();

        sharedPreferences.edit().putString("API_BASEURL", API_BASEURL).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stored here; onResume, which follows when the activity comes forward, does the
        // handling.
        lastIntent = intent;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.savedInstanceState = savedInstanceState;
        mActivity = this;

        // Treats the launch intent like a later new intent, so the first onResume handles shares
        // and pushes from a cold start.
        lastIntent=getIntent();

        com.jirbo.adcolony.AdColony.configure( this, "", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID" );

        super.onCreate(savedInstanceState);

        // No page is loaded here; onResume chooses the first page.
        super.init();
    }
    private void checkForAccount() {
        // Without Play Services nothing loads here; a recoverable problem shows the error dialog
        // from checkPlayServices.
        if (checkPlayServices()) {
                    if (sharedPreferences.getString("accountName", "").equals("")) {
                        // The request code must be > 0
                        Intent accountPickerIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);

                        // The result comes back in onActivityResult, which stores "accountName"
                        // and loads init.html.
                        startActivityForResult(accountPickerIntent, 100); //REQUEST_CHOOSE_GOOGLE_ACCOUNT
                    } else {
                        loadInitPage();
                    }
        }
    }

    /**
     * Check if the device supports Google Play Services.
     *
     * @return whether the device supports Google Play Services
     */
    private boolean checkPlayServices() {
        boolean supported = false;
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
            supported = true;
        }
        return supported;
    }

    /**
     * Returns true for any SEND or SEND_MULTIPLE with a MIME type, even when nothing is stored.
     * For example, SEND with "application/pdf" returns true and stores nothing.
     */
    boolean handleIncomingData(Intent intent, Boolean loadInitIfNotReturning) {
        String action = intent.getAction();
        String type = intent.getType();
        boolean handled = false;

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handled = true;
            if ("text/plain".equals(type)) {
                handleSendText(intent, loadInitIfNotReturning); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent, loadInitIfNotReturning); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handled = true;
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent, loadInitIfNotReturning); // Handle multiple images being sent
            }
        }


        return handled;
    }

    void handleSendText(Intent intent, Boolean loadInitIfNotReturning) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            // Saved under "shared_text" for the web pages to read.
            sharedPreferences.edit().putString("shared_text", sharedText).commit();
        }
    }

    void handleSendImage(Intent intent, Boolean loadInitIfNotReturning) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            Log.d(TAG, "=======================================================handleSendImage imageUri "+imageUri);

            String path = FileChooser.getPath(mActivity, imageUri);
            if (path.startsWith("/storage/emulated") || path.startsWith("/data/data/"))
                path = "file://" + path;
            sharedPreferences.edit().putString("shared_image", path).commit();
        }
    }

    void handleSendMultipleImages(Intent intent, Boolean loadInitIfNotReturning) {
        // The shared images are read but not stored
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    void loadInitPage() {
        super.loadUrl("file:///android_asset/www/init.html");
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is remembered even when null; keepRunning is cleared only for a non-null
        // plugin.
        activityResultCallback = command;
        if(command!=null)
            keepRunning = false;
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;

    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public java.util.concurrent.ExecutorService getThreadPool() {
        return null;
    }

    //Plugins request
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "=======================================================Hack.java onActivityResult "+requestCode+" | "+ resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
            // Every request code reaches the plugin first, including 100 and the auth code.
            CordovaPlugin callback = this.activityResultCallback;
            if (callback != null) {
                callback.onActivityResult(requestCode, resultCode, intent);
            }
        if (requestCode == Constants.AUTH_REQUEST_CODE){
            if(resultCode == RESULT_OK) {
                loadInitPage();
            }
        }
        if (requestCode == 100){ //REQUEST_CHOOSE_GOOGLE_ACCOUNT
            if(resultCode == Activity.RESULT_OK){
                String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Once this is non-empty, checkForAccount skips the picker on later resumes.
                sharedPreferences.edit().putString("accountName", accountName).commit();

                loadInitPage();
            }
        }
    }

    public void onChoose(View v) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grant array or a denial of the camera ends the activity with RESULT_CANCELED;
        // other request codes, including MY_PERMISSIONS_REQUEST_WRITE_ACCESS, are ignored here.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
            {
                if (grantResults.length>0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    setResult(RESULT_CANCELED);
                    this.finish();
                }
            }
            break;
        }
    }
}
