/*
 * Shows a full-screen WebView and loads the "url" field of the JSON string passed under
 * KEY_JSON_DATA.
 */
package cn.com.xy.sms.sdk.action;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

public class SdkWebActivity extends Activity {

	public static final String KEY_JSON_DATA = "JSONDATA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		try {
			// A missing extra or bad JSON throws here and is swallowed, which leaves a blank page.
			// An absent url field makes optString load an empty string.
			JSONObject json = new JSONObject(getIntent().getStringExtra(
					KEY_JSON_DATA));
			webView.loadUrl(json.optString("url"));
		} catch (Throwable e) {
		}
	}
}
