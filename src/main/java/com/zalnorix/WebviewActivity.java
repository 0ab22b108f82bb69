/*
 * Builds a WebView in code as the activity's whole content, with no layout file, and loads into it
 * the URL string that the launching intent carries as an extra.
 */
package com.zalnorix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the page of the "Url" extra.
 */
public class WebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("Url"));
    }
}
