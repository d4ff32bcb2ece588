/*
 * Shows the terms page in a WebView and records acceptance. Agree stores TERMS = true in the
 * default shared preferences, returns RESULT_OK and closes. Disagree closes without setting a
 * result, so the caller receives the default cancelled result.
 */
package kenneth.chatblind;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ViewTerms extends Activity {
	Button agreeButton;
	Button disagreeButton;
	SharedPreferences prefs;
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set content view
		setContentView(R.layout.terms);

		// Get shared preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Lock the screen orientation
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}

		agreeButton = findViewById(R.id.agree);
		disagreeButton = findViewById(R.id.disagree);

		webView = findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new TermsWebViewClient());
		// The page language is the first two characters of the locale string, for example "en"
		// from "en_US".
		webView.loadUrl("http://app-server.example/apps/chatblind/terms.php?lc=" + getResources().getConfiguration().locale.toString().substring(0, 2));

		agreeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// apply writes the flag asynchronously, so finishing right afterwards does not
				// wait for the disk write.
				prefs.edit().putBoolean("TERMS", true).apply();
				setResult(RESULT_OK);
				finish();
			}
		});

		disagreeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Use the WebViewClient to prevent the web view from launching another web activity
	class TermsWebViewClient extends WebViewClient {

		/**
		 * Returning true tells the WebView the app handled the link itself, which here means
		 * loading it in the same view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
