/*
 * Holds app-wide constants: preference key names, vibration and flash timing arrays, request
 * codes, and two helpers that pick the API base URL and the messaging topic names from
 * ENVIRONMENT. Both helpers compare ENVIRONMENT with "prod", ignoring case, so with the value
 * shown they take the production branch.
 */
package io.ralvozo;

public class Constants  {
	public static final String MyPREFERENCES = "AppPrefs";
	public static final String USERID = "userId";
	public static final String SESSIONID = "sid";
	public static final String HACKSLEFT = "hacksLeft";
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	public static final String API_BASEURL = "API_BASEURL";
	public static final String ACCOUNT_NAME = "accountName";
	public static final String SHARED_IMAGE = "shared_image";
	public static final String LASTCOMMANDDATE = "lastCommandDate";
	public static final String HACKSLEFT_CHECK_DAY_OF_MONTH = "hacksLeftCheckDayOfMonth";
	public static final String SHARED_TEXT = "shared_text";
	public static final String ENVIRONMENT = "prod";
	public static final String TAG = "RalvoZo";
	public static final float MOVEMENT_THRESHOLD = 1.3f;
	public static final int JPEG_COMPRESSION_LEVEL = 80;
	public static final float SPEECH_RATE = 0.9f;
	/**
	 * Each pattern array uses the Android Vibrator format. The first entry is the delay before
	 * starting, and later entries alternate between on and off durations in milliseconds, so {0,
	 * 70, 50, 70} buzzes 70 ms, pauses 50 ms, then buzzes 70 ms.
	 */
	public static final long[] default_quick = new long[] { 0, 70, 50, 70 };
	public static final long[] default_pattern = new long[] { 0, 1000 };
	public static final long[] long_pattern = new long[] { 0, 5000 };
	public static final long[] starwars = new long[] { 0, 500, 110, 500, 110,
		450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500 };
	public static final long[] shaveandahaircut = new long[] { 0, 100, 200,
		100, 100, 100, 100, 100, 200, 100, 500, 100, 225, 100 };
	public static final long[] triangle = new long[] { 0, 200, 50, 175, 50,
		150, 50, 125, 50, 100, 50, 75, 50, 50, 50, 75, 50, 100, 50,
		125, 50, 150, 50, 157, 50, 200 };
	public static final long[] finalfantasy = new long[] { 0, 50, 100, 50,
		100, 50, 100, 400, 100, 300, 100, 350, 50, 200, 100, 100, 50,
		600 };
	public static final long[] random1 = new long[] { 0, 150, 50, 75, 50, 75,
		50, 150, 50, 75, 50, 75, 50, 300 };
	public static final long[] random2 = new long[] { 0, 250, 200, 250, 150,
		150, 75, 150, 75, 150, };
	/**
	 * The flash arrays are given to the strobe runner by CustomPlugin.doTorch for ids "1" to "4".
	 * flash4 holds the same values as starwars.
	 */
	public static final long[] flash1 = new long[] { 0, 70, 70, 70, 70, 70,
		70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 };

	public static final long[] flash2 = new long[] { 0, 50, 50, 50, 50, 50,
		50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
		50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
		50, 50, 50, 50, 50, 50};

	public static final long[] flash3 = new long[] { 0, 10000 };
	public static final long[] flash4 = new long[] { 0, 500, 110, 500, 110,
		450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500 };

	public static final int NOTIFICATION_ID = 1000;
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String GCM_TOKEN = "GCM_TOKEN";
	public static final String YOUR_PROJECT_ID = "YOUR_PROJECT_ID";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String[] TOPICS = { "global", "general1" };

	public static final int AUTH_REQUEST_CODE = 3;

	/**
	 * Because ENVIRONMENT is "prod", this returns the production URL. Any other value would select
	 * the development address instead.
	 */
	public static final String getApiBaseurl() {

		String url = "";
		if (!(Constants.ENVIRONMENT.equalsIgnoreCase("prod"))) {
			// For Development
			url = "http://192.168.1.3:8080";
		} else {
			// for Production
			url = "https://www.service.example";
		}

		return url;

	}

	/**
	 * Builds a new array on each call, cloned from TOPICS so the shared constant is never altered.
	 * Each name gets an environment suffix: with "prod", "global" becomes "global_prod"; otherwise
	 * it would become "global_dev".
	 */
	public static final String[] getTopics() {

		String[] temp = null;
		String env = "";
		if (!(Constants.ENVIRONMENT.equalsIgnoreCase("prod"))) {
			// For Development
			env = "_dev";
			temp = TOPICS.clone();
			for (int idx = 0; idx < temp.length; idx++) {
				String s = temp[idx];
				temp[idx] = s + env;
			}


		} else {
			// for Production
			env = "_prod";
			temp = TOPICS.clone();
			for (int idx = 0; idx < temp.length; idx++) {
				String s = temp[idx];
				temp[idx] = s + env;
			}
		}
		return temp;

	}

}
