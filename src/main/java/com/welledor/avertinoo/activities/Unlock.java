/*
 * Shows a remote page in a WebView with JavaScript enabled. Ordinary link navigation stays inside
 * the view, while mailto: links are handed to another app through an ACTION_VIEW intent.
 */
package com.welledor.avertinoo.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.bgm.BgmActivity;

public class Unlock extends BgmActivity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.browser);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final WebView webview = (WebView) findViewById(R.id.browser_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself; true means the link was
                // handed off and the page stays where it is.
                boolean handled = false;
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    handled = true;
                }
                return handled;
            }
        });
        webview.loadUrl("http://www.app-service.example/doc.php?rub=unlock&mobile=iphone");
    }
}
