// Stand-in for Capacitor's Bridge: creates the app's WebView and opens the start page that the
// app's Capacitor config (assets/capacitor.config.json, server.url) names, and tells its
// WebViewListeners when a page has loaded.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(Context context) {
        webView = new WebView(context);
        // This client only forwards onPageFinished to the listeners, unlike Capacitor's own Bridge
        // client, which also handles URL loading and requests for the bridge.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
        webView.loadUrl(startUrl(context));
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }

    private static String startUrl(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(config).getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the Capacitor config", e);
        }
    }
}
