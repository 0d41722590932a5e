// Stand-in for Capacitor's WebViewListener: the bridge calls it when a page in its WebView has
// loaded.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    public void onPageLoaded(WebView webView) {
    }
}
