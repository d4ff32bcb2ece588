/*
 * Shows the help guide in a WebView by loading a server page with the app version passed by the
 * caller and the device's two-letter language.
 */
package kenneth.chatblind;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ViewHelp extends Activity {
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        // Locks portrait only on releases older than Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 0 when the caller gives no VERSION extra; Talk passes config.versionCode.
        int version = getIntent().getIntExtra("VERSION", 0);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadClient());
        webView.loadUrl("https://api.chat.example/rtalkblind_guide.php?v=" + Integer.toString(version) + "&lc=" + getResources().getConfiguration().locale.toString().substring(0, 2));
    }

    class PageLoadClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }
    }

}
