package io.ralvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import apiserver.ApiServer;

import io.ralvozo.gcm.MyInstanceIDListenerService;
import io.ralvozo.gcm.RegistrationIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InitPluginTest {
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile "
            + "https://www.googleapis.com/auth/userinfo.email";
    InitPlugin plugin;
    App.Callback callback = new App.Callback();

    @Before
    public void startApp() {
        App.storeAccount("user@example.com");
        plugin = (InitPlugin) App.plugin(App.start(new Intent(Intent.ACTION_MAIN)).get(), "InitPlugin");
    }

    JSONObject call(String action, int count) throws Exception {
        assertTrue(plugin.execute(action, new JSONArray().put("user@example.com"), callback));
        return new JSONObject(App.await(callback, count));
    }

    JSONObject check(ApiServer server, int count) throws Exception {
        App.prefs().edit().putString("API_BASEURL", "http://127.0.0.1:" + server.getPort()).commit();
        plugin.checkExistingSession();
        return new JSONObject(App.await(callback, count));
    }

    @Test
    public void sessionIsCheckedWithTheApiServer() throws Exception {
        JSONObject reply = call("registerHasSession", 1);
        assertEquals("", reply.getString("sid"));
        assertEquals("registerHasSession", reply.getString("action"));

        App.prefs().edit().putString("sid", "\"s1\"").putString("GCM_TOKEN", "tok").commit();
        ApiServer server = new ApiServer(0, "1.0.0", Map.of("s1", "u7"));
        try {
            assertEquals("s1", check(server, 2).getString("sid"));
            assertEquals("u7", App.prefs().getString("userId", null));

            App.prefs().edit().putString("sid", "gone").commit();
            assertEquals("", check(server, 3).getString("sid"));
        } finally {
            server.stop();
        }
        server = new ApiServer(0, "1.2.0", Map.of("s1", "u7"));
        server.stop();
        assertEquals("", check(server, 4).getString("sid"));

        server = new ApiServer(0, "1.2.0", Map.of("s1", "u7"));
        try {
            JSONObject reply2 = check(server, 5);
            assertEquals("loadurl", reply2.getString("action"));
            assertEquals("file:///android_asset/www/splash.html?isUpdateAvailable=true", reply2.getString("url"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void registerGcmStoresAndEchoesTheToken() throws Exception {
        assertTrue(plugin.execute("registerGCM", new JSONArray().put("user@example.com"), callback));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        JSONObject reply = new JSONObject(App.await(callback, 1));
        String token = App.prefs().getString("GCM_TOKEN", "");
        assertEquals("registerGCM", reply.getString("action"));
        assertEquals(token, reply.getString("token"));
        assertTrue(App.prefs().getBoolean("sentTokenToServer", false));

        App.prefs().edit().putBoolean("sentTokenToServer", false).commit();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("registrationComplete").putExtra("gcmtoken", ""));
        reply = new JSONObject(App.await(callback, 2));
        assertEquals("loadurl", reply.getString("action"));
        assertEquals("gcmerror", reply.getString("errorString"));
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void authTokenComesFromTheAccountManager() throws Exception {
        App.prefs().edit().remove("accountName").commit();
        JSONObject noAccount = call("registerAuthToken", 1);
        assertEquals("registerAuthToken", noAccount.getString("action"));
        assertTrue(noAccount.getBoolean("isError"));

        App.storeAccount("user@example.com");
        JSONObject failed = call("registerAuthToken", 2);
        assertEquals("GetAuthTokenErr", failed.getString("errorString"));
        assertEquals("registerAuthToken", failed.getString("action"));

        Account account = new Account("user@example.com", "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, SCOPE, "token-from-account");
        JSONObject reply = call("registerAuthToken", 3);
        assertEquals("registerAuthToken", reply.getString("action"));
        assertEquals("token-from-account", reply.getString("token"));
        assertEquals("user@example.com", reply.getString("username"));

        // The next fetch first clears the token that the last one got.
        call("registerAuthToken", 4);
        assertNull(accountManager.peekAuthToken(account, SCOPE));
        assertEquals(4, callback.messages.size());
    }
}
