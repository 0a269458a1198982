package io.ralvozo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as its host does and reaches what Cordova made of it. */
final class App {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void storeAccount(String name) {
        prefs().edit().putString("accountName", name).commit();
    }

    static ActivityController<Hack> start(Intent intent) {
        return Robolectric.buildActivity(Hack.class, intent).setup();
    }

    static WebView webView(android.app.Activity activity) {
        return activity.findViewById(100);
    }

    static String url(android.app.Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static CordovaPlugin plugin(android.app.Activity activity, String name) {
        return ((CordovaWebViewEngine.EngineView) webView(activity)).getCordovaWebView()
                .getPluginManager().getPlugin(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the callback holds count messages, for work in the background. */
    static String await(Callback callback, int count) throws InterruptedException {
        for (int i = 0; i < 500 && callback.messages.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        return callback.last();
    }

    /** A callback that keeps every message sent to it. */
    static final class Callback extends CallbackContext {
        final List<String> messages = new ArrayList<>();

        Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            messages.add(result.getStrMessage());
        }

        String last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }
}
