package com.welledor.avertinoo.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.bgm.BgmActivity;

/**
 * Affichage du contenue, l'interface "membre" d'Avertinoo.
 */
public class Member extends BgmActivity {
    /**
     * Loads the member page with JavaScript on and the cache off, so each visit requests the page
     * again; the query carries TaskData.userid and the open id from the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Appel la méthode parent.
        super.onCreate(savedInstanceState);
        // Affiche les vues de cette page.
        setContentView(R.layout.browser);
        // Force le système à utiliser la piste audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Récupère la vue web pour cette interface.
        WebView browser = (WebView) findViewById(R.id.browser_webview);
        // Désactive le cache.
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Active JavaScript dans la page.
        browser.getSettings().setJavaScriptEnabled(true);
        // Utilise un client différent.
        browser.setWebViewClient(new WebViewClient() {
            // As in the manual view, mailto links go to another app and return true; everything
            // else stays in this view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Par défaut, la page est chargée dans la vue.
                boolean overrideUrl = false;
                // Afficher des liens "mailto:" dans une autre interface.
                if (url.startsWith("mailto:")) {
                    // The mailto URI is passed unchanged to the system to choose a handler.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url)));
                    // Le lien n'est pas chargé dans la vue.
                    overrideUrl = true;
                }
                // Retourne si le lien a été pris en charge.
                return overrideUrl;
            }
        });
        // Chargement de la page "iPhone"
        browser.loadUrl("https://www.roadwatch.example/membres/index.php?id="
                + TaskData.userid + "&serial="
                + Avertinoo.preferences.getOpenId() + "&mobile=iphone");
    }
}
