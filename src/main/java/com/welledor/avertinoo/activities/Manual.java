package com.welledor.avertinoo.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.bgm.BgmActivity;

/**
 * Affichage d'une page web dans une {@link WebView}.
 */
public class Manual extends BgmActivity {
    /**
     * Shows the manual page in a WebView; the volume keys adjust the music stream while it is in
     * front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Appel de la méthode parent.
        super.onCreate(savedInstanceState);
        // Affiche les vues de la page.
        setContentView(R.layout.browser);
        // Force le système à utiliser la piste audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Récupère la vue web pour l'interface.
        WebView browser = (WebView) findViewById(R.id.browser_webview);
        // Active l'utilisation de Javascript dans cette vue.
        browser.getSettings().setJavaScriptEnabled(true);
        // Utilisation d'un client customisé.
        browser.setWebViewClient(new WebViewClient() {
            // Returning true keeps mailto links out of the WebView and hands them to another app;
            // every other URL loads in the view as usual.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Par défaut, la page est chargée dans la vue.
                boolean overrideUrl = false;
                // Ouvre les liens "mailto:" dans une nouvelle activité.
                if (url.startsWith("mailto:")) {
                    // The system picks the activity that handles the mailto URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url)));
                    // Le lien n'est pas chargé dans la vue.
                    overrideUrl = true;
                }
                // Retourne si le lien a été pris en charge.
                return overrideUrl;
            }
        });
        // Charge la page du manuel "iPhone".
        browser.loadUrl("https://www.roadwatch.example/doc.php?mobile=iphone");
    }
}
