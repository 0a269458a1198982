package io.ralvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HackTest {
    static final String WWW = "file:///android_asset/www/";

    static Intent push(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromNotification", true);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new Intent(Intent.ACTION_MAIN).putExtra("pushBundle", bundle);
    }

    @Test
    public void startWithStoredAccountLoadsInitPage() {
        App.storeAccount("user@example.com");
        Hack hack = App.start(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals(WWW + "init.html", App.url(hack));
        assertEquals(Constants.getApiBaseurl(), App.prefs().getString("API_BASEURL", null));
        assertNotNull(App.plugin(hack, "CustomPlugin"));
        assertNotNull(App.plugin(hack, "InitPlugin"));
        System.out.println("Hack shows " + App.url(hack) + " with plugins CustomPlugin and InitPlugin");
    }

    @Test
    public void chosenAccountIsStoredAndResultsReachInitPageAndPlugin() {
        Hack hack = App.start(new Intent(Intent.ACTION_MAIN)).get();
        ShadowActivity.IntentForResult started = shadowOf(hack).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent picker = started.intent;
        assertNull(App.url(hack));

        shadowOf(hack).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "picked@example.com"));
        assertEquals("picked@example.com", App.prefs().getString("accountName", null));
        assertEquals(WWW + "init.html", App.url(hack));

        final List<Integer> results = new ArrayList<>();
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                results.add(requestCode);
            }
        };
        Intent auth = new Intent("auth");
        hack.startActivityForResult(plugin, auth, 3);
        App.webView(hack).loadUrl("about:blank");
        shadowOf(hack).receiveResult(auth, Activity.RESULT_OK, null);
        assertEquals(List.of(3), results);
        assertEquals(WWW + "init.html", App.url(hack));
    }

    @Test
    public void hacksLeftGoBackToTenOnANewDayOnly() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        App.storeAccount("user@example.com");

        App.prefs().edit().putInt("hacksLeft", 3).putInt("hacksLeftCheckDayOfMonth", today).commit();
        App.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(3, App.prefs().getInt("hacksLeft", -1));

        App.prefs().edit().putInt("hacksLeftCheckDayOfMonth", today % 28 + 1).commit();
        App.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(10, App.prefs().getInt("hacksLeft", -1));
        assertEquals(today, App.prefs().getInt("hacksLeftCheckDayOfMonth", -1));

        App.prefs().edit().putInt("hacksLeft", 3).remove("hacksLeftCheckDayOfMonth").commit();
        App.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(3, App.prefs().getInt("hacksLeft", -1));
    }

    @Test
    public void sharedTextAndImageAreStored() {
        App.storeAccount("user@example.com");
        Hack hack = App.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this")).get();
        assertEquals("look at this", App.prefs().getString("shared_text", null));
        assertEquals(WWW + "init.html", App.url(hack));

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///storage/emulated/0/DCIM/a.jpg"));
        hack = App.start(image).get();
        assertEquals("file:///storage/emulated/0/DCIM/a.jpg", App.prefs().getString("shared_image", null));

        image.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/b.jpg"));
        hack.onNewIntent(image);
        hack.onResume();
        assertEquals("/sdcard/b.jpg", App.prefs().getString("shared_image", null));
        assertEquals("javascript:window.location='" + WWW + "friends.html';", App.url(hack));
    }

    @Test
    public void webConfirmTaskLoadsConfirmPage() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("task", "webconfirm")
                .putExtra("url", "http://site.example/a?b=1&c=2").putExtra("senderUsername", "Ann Lee");
        assertEquals(WWW + "webconfirm.html?url=http%3A%2F%2Fsite.example%2Fa%3Fb%3D1%26c%3D2&username=Ann%20Lee",
                App.url(App.start(intent).get()));

        Context context = RuntimeEnvironment.getApplication();
        ConfirmWebActivity confirm = Robolectric.buildActivity(ConfirmWebActivity.class,
                new Intent(intent).setClass(context, ConfirmWebActivity.class)).setup().get();
        assertEquals(WWW + "webconfirm.html?url=http%3A%2F%2Fsite.example%2Fa%3Fb%3D1%26c%3D2&username=Ann%20Lee",
                App.url(confirm));

        intent.putExtra("task", "other");
        confirm = Robolectric.buildActivity(ConfirmWebActivity.class,
                new Intent(intent).setClass(context, ConfirmWebActivity.class)).setup().get();
        assertNull(App.webView(confirm));
    }

    @Test
    public void notificationTapCancelsItAndLoadsHistory() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(Constants.NOTIFICATION_ID, new Notification.Builder(context).build());

        Hack hack = App.start(push("senderUserId", "42", "senderUsername", "Ann Lee")).get();

        assertEquals(0, shadowOf(manager).size());
        assertEquals(WWW + "history.html?senderUserId=42&senderUsername=Ann%20Lee", App.url(hack));
    }

    @Test
    public void broadcastNotificationsAddHacksShowSplashAndOpenUrls() {
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        Hack hack = App.start(push("subtype", "i")).get();
        assertEquals(100, shadowOf(hack).getNextStartedActivityForResult().requestCode);
        App.storeAccount("user@example.com");

        hack = App.start(push("subtype", "a", "add", "5")).get();
        assertEquals(15, App.prefs().getInt("hacksLeft", -1));
        assertEquals(1, played.size());
        assertEquals(WWW + "init.html", App.url(hack));

        hack = App.start(push("subtype", "v")).get();
        assertEquals(WWW + "splash.html?isUpdateAvailable=true", App.url(hack));

        hack = App.start(push("subtype", "u", "url", "https://site.example/news")).get();
        Intent browser = shadowOf(hack).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://site.example/news", browser.getDataString());
    }

    @Test
    public void backButtonGoesToPageAndRefusedCameraFinishes() {
        App.storeAccount("user@example.com");
        Hack hack = App.start(new Intent(Intent.ACTION_MAIN)).get();

        hack.onBackPressed();
        assertEquals("javascript:cordova.fireDocumentEvent('backbutton');", App.url(hack));

        String[] camera = { android.Manifest.permission.CAMERA };
        hack.onRequestPermissionsResult(Hack.MY_PERMISSIONS_REQUEST_CAMERA, camera,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertFalse(hack.isFinishing());
        hack.onRequestPermissionsResult(Hack.MY_PERMISSIONS_REQUEST_CAMERA, camera,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(hack.isFinishing());
    }
}
