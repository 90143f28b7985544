/*
 * Shows the page whose address arrives as the starting intent's "url" extra, in a WebView with
 * JavaScript enabled. It checks the network first and shows an alert instead of loading when there
 * is no connection.
 */
package com.garvadex.looktung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvadex.utils.MessageHelper;
import com.garvadex.utils.NetworkHelper;

public class WebviewSocialActivity extends AppCompatActivity {
    private Context mContext = this;
    private MessageHelper messageHelper;
    private NetworkHelper networkHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_social);
        bindWidget();
    }

    private void bindWidget(){
        WebView wvSocial = findViewById(R.id.wvSocial);
        wvSocial.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links the user follows load inside this WebView instead
        // of going to another app.
        wvSocial.setWebViewClient(new WebViewClient());
        wvSocial.setWebChromeClient(new WebChromeClient());
        Intent it = getIntent();
        // This is null when the starting intent carries no "url" extra.
        String url = it.getStringExtra("url");

        messageHelper = new MessageHelper(mContext);
        networkHelper = new NetworkHelper(mContext);

        // Check Connection
        if (!networkHelper.isAvailable()){
            messageHelper.alertMessage("No internet Connection");
        }else {

            wvSocial.loadUrl(url);
        }
    }

}
