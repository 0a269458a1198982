/*
 * Loads the bundled webconfirm.html page when the launching intent's task extra is "webconfirm",
 * in any letter case, passing the url and senderUsername extras as query parameters.
 */
package io.ralvozo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Class to show web pages.
 */
public class ConfirmWebActivity extends CordovaActivity {
	Activity mActivity;
	public static String SCOPE = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String task = extras.getString("task", "");
			if (task.equalsIgnoreCase("webconfirm")) {
				// Uri.encode escapes each value, so characters such as & or = inside them cannot
				// split the query string.
				super
				.loadUrl("file:///android_asset/www/webconfirm.html?url="
						+ Uri.encode(extras.getString("url")) + "&username="
						+ Uri.encode(extras.getString("senderUsername")));
			}
		}
	}
}
