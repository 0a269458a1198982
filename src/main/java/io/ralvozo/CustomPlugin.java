/*
 * A Cordova plugin that lets the web layer trigger device effects and maintenance tasks by action
 * name: vibration patterns, camera-flash strobes, sounds, text to speech, image rotation, a
 * delayed unmute alarm, and a data wipe followed by a restart. initialize builds the alarm objects
 * and the strobe runner, then registers a local receiver for "newCommand" broadcasts. Those
 * broadcasts, like the echo action itself, reach JavaScript through the callback saved by the
 * latest echo call. Only echo and rotateImage send replies, through callbacks kept open for
 * further results.
 */
package io.ralvozo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import io.ImageProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.devonix.cordova.FileChooser;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CustomPlugin extends CordovaPlugin {

	/**
	 * Set only by the "echo" action. While it is null, echo() sends nothing.
	 */
	private CallbackContext connectionCallbackContext;
	/**
	 * Created in setup(); setAlarm and cancelAlarm depend on these, so neither may run before
	 * initialize.
	 */
	AlarmManager      am;
	PendingIntent     pi;
	/**
	 * Shared singleton instance. Each doTorch call overwrites its pattern and starts a new thread
	 * on it.
	 */
	StrobeRunner 	  runner;
	/**
	 * Created on first playSound call and reused afterwards; reset() clears the previous source
	 * each time.
	 */
	MediaPlayer player;
	Thread strobeThread;
	Camera cam;
	BroadcastReceiver receiver;

	// Our handler for received Intents. This will be called whenever an Intent
	// with an action named "newCommand" is broadcasted.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			String senderUserId = intent.getStringExtra("senderUserId");
			String commandId = intent.getStringExtra("commandId");
			if (senderUserId != null)
				echo("senderUserId"+senderUserId+"|"+commandId);
			else echo("refresh"+"|"+commandId);
		}
	};

	private void cancelAlarm(){

		am.cancel(pi);
	}

	/**
	 * time is a delay in milliseconds measured on the elapsed-realtime clock, so 60000 fires the
	 * unmute broadcast one minute later and can wake the device. Zero or a negative value cancels
	 * instead. Because the same PendingIntent is always used, a new call replaces any earlier
	 * pending alarm.
	 */
	public void setAlarm(long time)
	{
		if (time > 0) {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pi);
		} else {
			cancelAlarm();
		}
	}

	/**
	 * Handles the "io.ralvozo.unmute" alarm by blanking muteExpireDate in the AppPrefs file. That
	 * file is separate from the default preferences used by getSharedPreferences().
	 */
	private BroadcastReceiver alarmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "Hack unmuted...", Toast.LENGTH_LONG).show();
			context.getSharedPreferences(Constants.MyPREFERENCES, Context.MODE_PRIVATE).edit().putString("muteExpireDate", "").commit();

		}
	};

	/**
	 * The receiver is registered before pi is built, so the unmute broadcast it targets has a
	 * listener. Both are tied to the application context, not the activity.
	 */
	private void setup(){
		cordova.getActivity().getApplicationContext().registerReceiver(alarmBroadcastReceiver, new IntentFilter("io.ralvozo.unmute"));
		pi = PendingIntent.getBroadcast(cordova.getActivity().getApplicationContext(), 0, new Intent("io.ralvozo.unmute"), 0);
		am = (AlarmManager) cordova.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		runner = StrobeRunner.getInstance();
	}

	/**
	 * setup() runs before the local receiver is registered, and the callback starts as null so no
	 * broadcast is forwarded before an echo call.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		connectionCallbackContext = null;
		setup();
		// Register to receive messages.
		// We are registering an observer (mMessageReceiver) to receive Intents
		// with actions named "newCommand".
		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("newCommand"));
		super.initialize(cordova, webView);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Returns false for unknown action names so Cordova reports them as invalid. A missing
	 * argument makes args.getString throw JSONException, and a non-numeric alarm time or degree
	 * count makes the parse throw NumberFormatException.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
						   CallbackContext callbackContext) throws JSONException {
		boolean validAction = true;

		if (action.equals("echo")) {
			// Saving this callback with keepCallback set lets later echo calls, including
			// forwarded broadcasts, deliver more results to the same JavaScript handler. The
			// argument is therefore sent twice: once here directly and once through echo.
			connectionCallbackContext = callbackContext;
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, args.getString(0));
			pluginResult.setKeepCallback(true); // Keep callback
			callbackContext.sendPluginResult(pluginResult);
			String message = args.getString(0);
			echo(message);
		} else if (action.equals("alarm")) {
			String message = args.getString(0);
			setAlarm(Long.parseLong(message));
		} else if (action.equals("tryVibration")) {
			String message = args.getString(0);
			vibrate(message);
		} else if (action.equals("tryFlash")) {
			String message = args.getString(0);
			tryFlash(message);
		} else if (action.equals("clearCache")) {
			clearCache();
		} else if (action.equals("tryTts")) {
			String message = args.getString(0);
			textToSpeech(message);
		} else if (action.equals("trySound")) {
			String message = args.getString(0);
			playSound(message);
		} else if (action.equals("rotateImage")) {
			String message = args.getString(0);
			String degrees = args.getString(1);
			rotateImage(message, Integer.parseInt(degrees), callbackContext);
		} else
			validAction = false;

		return validAction;
	}

	/**
	 * Writes "<name up to first dot>ROTATED.jpg" to "hack" on external storage, e.g. "IMG.1.jpg"
	 * gives "IMGROTATED.jpg". The result is sent on the rotation caller's callback.
	 */
	public void rotateImage(String path, int degrees, CallbackContext callbackContext) {
		String dirPath = Environment.getExternalStorageDirectory().getPath()
				+ "/hack/";
		File dir = new File(dirPath);
		Uri file = Uri.parse(path);
		String strRealPath = FileChooser.getPath(cordova.getActivity()
				.getApplicationContext(), file);

		// Keeps only the text before the first dot. A name without a dot stays whole, and one
		// beginning with a dot yields an empty base.
		String fileName = new File(strRealPath).getName().split("\\.")[0];
		fileName = fileName + "ROTATED";

		String fileName2 = null;
		String fullPath = null;

		// With a null callback, nothing is processed or written.
		if (callbackContext != null) {

			// Create a PluginResult object with a success status using the
			// PluginResult constructor.
			// Pass along the status and a message to be interpreted as a valid
			// JSON object.
			fileName2 = fileName + ".jpg";

			// File drops the trailing slash from dirPath, so the added "/" gives a single
			// separator, for example ".../hack/IMGROTATED.jpg".
			fullPath = dir + "/" + fileName + ".jpg";
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, fullPath);
			result.setKeepCallback(true); // Keep callback

			String message = fileName2;

			ImageProcessor ip = new ImageProcessor(strRealPath, dir.getPath(),
					fileName + ".jpg");


			ip.processAndSaveImage(1, null, degrees);

			if (message != null && message.length() > 0) {
				callbackContext.sendPluginResult(result);
			} else {
				callbackContext
						.error("Expected one non-empty string argument.");
			}
		}

	}
	/**
	 * Synchronized because every call shares one MediaPlayer. URLs starting with "http" are handed
	 * to ExecutorService.downloadSoundFile, and its returned path is played; anything else is
	 * opened as an asset path inside the APK. prepare() is synchronous, and an IOException is only
	 * logged.
	 */
	private synchronized void playSound(String url){
		if (player == null) {
			player = new MediaPlayer();
		}

		player.reset();
		try {
			if (url.startsWith("http")) {
				url = ExecutorService.downloadSoundFile(url);
				player.setDataSource(url);
			} else {
				AssetFileDescriptor afd = cordova.getActivity().getApplicationContext().getAssets().openFd(url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends on the saved callback with keepCallback set, so the channel stays open for later
	 * messages. A null or empty message is reported as an error on that same callback.
	 */
	private void echo(String message)
	{
		if (connectionCallbackContext != null) {

			// Create a PluginResult object with a success status using the
			// PluginResult constructor.
			// Pass along the status and a message to be interpreted as a valid
			// JSON object.
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, message);
			result.setKeepCallback(true); // Keep callback

			if (message != null && message.length() > 0) {
				connectionCallbackContext.sendPluginResult(result);
			} else {
				connectionCallbackContext
						.error("Expected one non-empty string argument.");
			}
		}
	}

	/**
	 * A repeat index of -1 plays the pattern once without looping.
	 */
	private void playVibration(long[] pattern) {
		Vibrator v = (Vibrator) cordova.getActivity().getApplicationContext()
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(pattern, -1);
	}


	/**
	 * Unrecognised names fall back to default_pattern, as "default" does. default_quick and the
	 * flash arrays are not reachable from here.
	 */
	private void vibrate(String pattern) {

		if (pattern.equals("starwars")) {

			playVibration(Constants.starwars);
		} else if (pattern.equals("shaveandahaircut")) {

			playVibration(Constants.shaveandahaircut);
		} else if (pattern.equals("triangle")) {

			playVibration(Constants.triangle);
		} else if (pattern.equals("finalfantasy")) {

			playVibration(Constants.finalfantasy);
		} else if (pattern.equals("random1")) {

			playVibration(Constants.random1);
		} else if (pattern.equals("random2")) {

			playVibration(Constants.random2);
		} else if (pattern.equals("default")) {

			playVibration(Constants.default_pattern);
		} else if (pattern.equals("long")) {

			playVibration(Constants.long_pattern);
		} else playVibration(Constants.default_pattern);

	}

	/**
	 * Does nothing when the device does not report a camera flash.
	 */
	private void tryFlash(String pattern){
		boolean isFlashAvailable = cordova.getActivity().getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		if (isFlashAvailable) {
			doTorch(pattern);
		}
	}

	/**
	 * Ids "1" to "4", in any case, select flash1 to flash4; any other id keeps the short built-in
	 * pattern. Every call starts another thread running the same shared runner.
	 */
	private void doTorch(String patternId){




		long[] pattern = new long[] { 0, 100, 100, 100, 100 };


		if (patternId.equalsIgnoreCase("1")){

			pattern = Constants.flash1;
		}
		if (patternId.equalsIgnoreCase("2")){

			pattern = Constants.flash2;
		}

		if (patternId.equalsIgnoreCase("3")){

			pattern = Constants.flash3;
		}

		if (patternId.equalsIgnoreCase("4")){

			pattern = Constants.flash4;
		}

		runner.pattern = pattern;
		strobeThread = new Thread(runner);
		strobeThread.start();
	}

	/**
	 * The default preferences file, which is the one clearCache wipes and partly restores.
	 */
	SharedPreferences getSharedPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(cordova.getActivity().getApplicationContext());
	}

	/**
	 * Reads hacksLeft (default 10) and the check day (99 marks it as absent) before wiping, then
	 * restores them one second later. If hacksLeft was never stored, 10 is written back; the day
	 * is written only when it was stored. The API base URL is also rewritten before restarting.
	 * new Handler() posts to the calling thread's Looper.
	 */
	private void clearCache() {

		final int hacksLeft = getSharedPreferences().getInt(Constants.HACKSLEFT, 10);
		final int hacksLeftCheckDayOfMonth = getSharedPreferences().getInt(Constants.HACKSLEFT_CHECK_DAY_OF_MONTH, 99);

		clearApplicationData();
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.clear();
		editor.commit();

		new Handler().postDelayed(new Runnable() {
			public void run() {
				getSharedPreferences().edit().putInt(Constants.HACKSLEFT, hacksLeft).commit();
				if (hacksLeftCheckDayOfMonth != 99) {
					getSharedPreferences().edit().putInt(Constants.HACKSLEFT_CHECK_DAY_OF_MONTH, hacksLeftCheckDayOfMonth).commit();
				}
				getSharedPreferences().edit().putString(Constants.API_BASEURL, Constants.getApiBaseurl()).commit();
				restartApp();
			}
		}, 1000);


	}

	/**
	 * The app's data directory is taken as the parent of the cache directory. Every entry in it is
	 * deleted recursively except "lib", "files" and "cache".
	 */
	public void clearApplicationData() {
		File cacheDirectory = cordova.getActivity().getApplicationContext().getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				if (!fileName.equals("lib") && !fileName.equals("files") && !fileName.equals("cache")) {
					deleteDir(new File(applicationDirectory, fileName));
				}
			}
		}
	}

	/**
	 * The alarm must be set before System.exit, because it is what relaunches Hack about 500 ms
	 * after the process ends. FLAG_CANCEL_CURRENT replaces any earlier pending relaunch with the
	 * same request code.
	 */
	private void restartApp() {
		Intent mStartActivity = new Intent(cordova.getActivity().getApplicationContext(), Hack.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(cordova.getActivity().getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)cordova.getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		System.exit(0);
	}



	/**
	 * Depth-first: a directory's children are removed before the directory itself, and the first
	 * child that fails to delete stops the walk and returns false. A plain file is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	/**
	 * Replaced on every textToSpeech call; onInit and speakOut read this field rather than a local
	 * copy.
	 */
	TextToSpeech tts = null;

	/**
	 * Each call shuts down the earlier engine and builds a new one. Speech waits for onInit, and
	 * when US English data is missing the installer opens and the text is not spoken.
	 */
	public void textToSpeech(final String text) {
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(cordova.getActivity().getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						int result = tts.setLanguage(Locale.US);
						if (result == TextToSpeech.LANG_MISSING_DATA
								|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Intent installIntent = new Intent();
							installIntent
									.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							cordova.getActivity().startActivity(installIntent);
						} else {
							speakOut(text);
						}
					}
				});

	}

	/**
	 * Raises the music stream to its maximum volume without showing UI, and that level stays set
	 * afterwards. QUEUE_FLUSH drops any speech already queued on this engine.
	 */
	private void speakOut(String text) {
		System.out.println("Entered Speakout");
		AudioManager audioManager = (AudioManager) cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		int amStreamMusicMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicMaxVol, 0);

		tts.setSpeechRate(Constants.SPEECH_RATE);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}


}
