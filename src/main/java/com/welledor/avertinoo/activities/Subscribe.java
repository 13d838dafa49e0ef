/*
 * Collects an e-mail address, validates it locally and registers it with a remote service through
 * XmlRequest. On a positive reply it stores the mail and the registered flag and returns RESULT_OK
 * to Startup, which then continues its checks. Rejections and connection errors only show a toast
 * and leave the screen open for another try.
 */
package com.welledor.avertinoo.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.bgm.BgmActivity;
import com.welledor.avertinoo.classes.XmlRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

public class Subscribe extends BgmActivity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.subscribe);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ((EditText) this.findViewById(R.id.subscribe_email)).setText(Avertinoo.preferences.getMail());
        this.findViewById(R.id.subscribe_valid).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Subscribe.this.subscribe();
            }
        });
    }

    public void subscribe() {
        final String mail = ((EditText) this.findViewById(R.id.subscribe_email)).getText().toString().toLowerCase().trim();
        if (mail.equals("")) {
            Avertinoo.toaster.show(R.string.subscribe_email_empty);
        }
        else if (!mail.matches("[a-z0-9-_]+(\\.[a-z0-9-_]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,})")) {
            Avertinoo.toaster.show(R.string.subscribe_email_invalid);
        }
        else {
            new XmlRequest() {
                @Override
                public void onSucces(HashMap<String, ArrayList<String>> entries) {
                    // Success needs a "register" entry whose first value is "1". Any other reply
                    // is shown as an invalid address and does not change preferences.
                    if ((entries.containsKey("register")) && (entries.get("register").get(0).equals("1"))) {
                        Avertinoo.preferences.setMail(mail);
                        Avertinoo.preferences.setRegistred(true);
                        // RESULT_OK is what lets Startup continue; finishing any other way makes
                        // Startup end.
                        Subscribe.this.setResult(Activity.RESULT_OK);
                        Subscribe.this.finish();
                    }
                    else {
                        Avertinoo.toaster.show(R.string.subscribe_email_invalid);
                    }
                }
                @Override
                public void onError() {
                    Avertinoo.toaster.show(R.string.subscribe_connection_error);
                }
            }.setUserAgent(Avertinoo.useragent)
             .setUrl("http://www.app-service.example/subscribe/index.php")
             .addParamGet(new BasicNameValuePair("poi", Avertinoo.database.version))
             .addParamGet(new BasicNameValuePair("mail", mail))
             .addParamGet(new BasicNameValuePair("id", Avertinoo.preferences.getOpenId()))
             .addParamGet(new BasicNameValuePair("lang", Avertinoo.systemlanguage))
             .addParamGet(new BasicNameValuePair("md", ""))
             .addParamGet(new BasicNameValuePair("hd", Avertinoo.devicename))
             .addParamGet(new BasicNameValuePair("sv", Avertinoo.systemversion))
             .addParamPost(new BasicNameValuePair("db", Avertinoo.bincode))
             .addParamGet(new BasicNameValuePair("sn", Avertinoo.systemname))
             .addParamGet(new BasicNameValuePair("vc", Avertinoo.appcode))
             .sendRequest();
        }
    }
}
