package com.ixdedex.net.aedhelpertw.tool;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** A screen that shows its layout and loads the app's about page into its web view. */
public abstract class BaseAboutDialog extends Activity {
    protected abstract int getId_webView();

    protected abstract int getLayout_about_dialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout_about_dialog());
        WebView webView = (WebView) findViewById(getId_webView());
        webView.loadUrl("file:///android_asset/about.html");
    }
}
