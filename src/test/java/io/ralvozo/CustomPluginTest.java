package io.ralvozo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CustomPluginTest {
    Application app = RuntimeEnvironment.getApplication();
    Hack hack;
    CustomPlugin plugin;
    App.Callback callback = new App.Callback();

    @Before
    public void startApp() {
        App.storeAccount("user@example.com");
        hack = App.start(new Intent(Intent.ACTION_MAIN)).get();
        plugin = (CustomPlugin) App.plugin(hack, "CustomPlugin");
    }

    boolean call(String action, String... args) throws Exception {
        return plugin.execute(action, new JSONArray(args), callback);
    }

    @Test
    public void echoKeepsTheCallbackForNewCommands() throws Exception {
        call("echo", "hello");
        assertEquals("hello", callback.last());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("newCommand").putExtra("senderUserId", "42").putExtra("commandId", "7"));
        App.idle();
        assertEquals("senderUserId42|7", callback.last());
        broadcasts.sendBroadcast(new Intent("newCommand").putExtra("commandId", "8"));
        App.idle();
        assertEquals("refresh|8", callback.last());

        call("echo", "");
        assertEquals("Expected one non-empty string argument.", callback.last());
        assertFalse(call("unknownAction", "x"));
    }

    @Test
    public void alarmUnmutesWhenItGoesOffAndZeroCancelsIt() throws Exception {
        SharedPreferences appPrefs = app.getSharedPreferences(Constants.MyPREFERENCES, Context.MODE_PRIVATE);
        appPrefs.edit().putString("muteExpireDate", "2030-01-01").commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        call("alarm", "60000");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        App.idle();
        assertEquals("", appPrefs.getString("muteExpireDate", null));
        assertEquals("Hack unmuted...", ShadowToast.getTextOfLatestToast());

        call("alarm", "60000");
        call("alarm", "0");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void vibrationPlaysTheNamedPattern() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        call("tryVibration", "starwars");
        assertArrayEquals(Constants.starwars, shadowOf(vibrator).getPattern());
        call("tryVibration", "no such pattern");
        assertArrayEquals(Constants.default_pattern, shadowOf(vibrator).getPattern());
    }

    @Test
    public void flashBlinksTheTorchOnlyWithAFlash() throws Exception {
        call("tryFlash", "1");
        assertNull(plugin.strobeThread);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        for (String id : new String[] { "1", "9" }) {
            Camera camera = Camera.open();
            plugin.runner.camera = camera;
            call("tryFlash", id);
            plugin.strobeThread.join();
            assertEquals(id.equals("1") ? 70 : 100, plugin.runner.delay);
            assertEquals("off", camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isReleased());
        }
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void flashDoesNothingWhileTheCameraIsHeld() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        call("tryFlash", "1");
        plugin.strobeThread.join();
        assertFalse(plugin.runner.isRunning);
    }

    @Test
    public void clearCacheWipesDataThenRestoresCountersAndRestarts() throws Exception {
        File data = app.getCacheDir().getParentFile();
        File databases = new File(data, "databases");
        databases.mkdirs();
        new File(databases, "app.db").createNewFile();
        new File(data, "files").mkdirs();
        App.prefs().edit().putInt("hacksLeft", 4).putInt("hacksLeftCheckDayOfMonth", 12).putString("sid", "s1").commit();

        call("clearCache");
        assertFalse(databases.exists());
        assertTrue(new File(data, "files").exists());
        assertNull(App.prefs().getString("sid", null));

        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(4, App.prefs().getInt("hacksLeft", -1));
        assertEquals(12, App.prefs().getInt("hacksLeftCheckDayOfMonth", -1));
        assertEquals(Constants.getApiBaseurl(), App.prefs().getString("API_BASEURL", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(Hack.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void textIsSpokenInUsEnglishAtFullVolume() throws Exception {
        call("tryTts", "hello there");
        shadowOf(plugin.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(hack).getNextStartedActivity().getAction());

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        call("tryTts", "hello there");
        shadowOf(plugin.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        App.idle();
        assertEquals("hello there", shadowOf(plugin.tts).getLastSpokenText());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void soundsPlayFromAssetsOrAfterDownload() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        call("trySound", "www/audio/compressed/success.ogg");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(plugin.player).getState());

        byte[] sound = Files.readAllBytes(new File("src/main/assets/www/audio/compressed/success.ogg").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sounds/beep.ogg", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            call("trySound", base + "/sounds/beep.ogg");
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(plugin.player).getState());
            File played = null;
            for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
                if (DataSource.toDataSource(file.getPath()).equals(shadowOf(plugin.player).getDataSource())) {
                    played = file;
                }
            }
            assertArrayEquals(sound, Files.readAllBytes(played.toPath()));

            call("trySound", base + "/sounds/missing.ogg");
            assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(plugin.player).getState());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatedImageIsSavedInHackFolder() throws Exception {
        File source = new File(app.getFilesDir(), "IMG.1.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String expected = Environment.getExternalStorageDirectory().getPath() + "/hack/IMGROTATED.jpg";
        call("echo", "listening");
        App.Callback rotation = new App.Callback();
        for (String path : new String[] { "file://" + source.getPath(), source.getPath() }) {
            new File(expected).delete();
            plugin.execute("rotateImage", new JSONArray().put(path).put("90"), rotation);
            assertEquals(expected, rotation.last());
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(expected, bounds);
            assertEquals(20, bounds.outWidth);
            assertEquals(40, bounds.outHeight);
            assertEquals("image/jpeg", bounds.outMimeType);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("newCommand").putExtra("commandId", "3"));
        App.idle();
        assertEquals("refresh|3", callback.last());
        assertEquals(2, rotation.messages.size());
    }
}
