/*
 * Runs a Capacitor web app full screen and adds a hidden admin shortcut on top of it. The window
 * is set to draw under the system bars before the bridge is built, and the bars are hidden again
 * each time the window regains focus. After the bridge loads, `load()` configures the WebView's
 * storage, cookies and JavaScript, and adds a native button that starts hidden. A double tap on
 * the WebView shows or hides that button, using the handler and runnable fields to time the second
 * tap. The first page load and each tap of the button inject a floating bar of links to admin
 * pages under `SITE_URL`.
 */
package com.landelia.app;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Concatenated straight into the injected script: each panel link is this value plus an admin
     * path, and the last link is this value alone.
     */
    private static final String SITE_URL = "https://storefront.example";
    /**
     * Stays null until `load()` creates the button, so `toggleAdminButton` does nothing before
     * then.
     */
    private View adminButton;
    /**
     * Starts false to match the button's initial GONE state; `toggleAdminButton` flips it and
     * derives the visibility from it, so the two must stay in step.
     */
    private boolean adminVisible = false;
    /**
     * Bound to the main looper, so the timeout runnable runs on the same UI thread as the touch
     * listener and `doubleTapRunnable` is only read and written from that thread.
     */
    private Handler doubleTapHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between a first tap and either a second tap or the end of the 300 ms window;
     * the runnable clears this field when it runs.
     */
    private Runnable doubleTapRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 30 and newer, `setDecorFitsSystemWindows(false)` lets content extend under the
        // system bars; older versions get the same layout through `FLAG_LAYOUT_NO_LIMITS`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
        // The window settings come before `super.onCreate`, which builds the bridge and its
        // content view.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can come back while the window lacks focus, so immersive mode is applied
        // again each time focus returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            // The insets controller is read again for the second call rather than stored; both
            // calls act on the same decor view.
            decorView.getWindowInsetsController().hide(
                WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()
            );
            // With this behaviour a swipe shows the bars only briefly, and they hide again without
            // a new call here.
            decorView.getWindowInsetsController().setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        } else {
            // On older versions the sticky immersive flags have the same effect, and the LAYOUT
            // flags keep content laid out as if the bars were absent.
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @Override
    protected void load() {
        super.load();

        // `super.load()` is expected to create the bridge; if it is still null, no WebView exists
        // to configure and no button is added.
        if (this.bridge == null) return;

        WebView webView = this.bridge.getWebView();
        WebSettings settings = webView.getSettings();

        // Default cache mode, DOM storage and databases
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The database path is under the app's cache directory, so clearing the cache can remove
        // that data.
        settings.setDatabasePath(getCacheDir().getAbsolutePath() + "/databases");

        // Images
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);

        // Fit page to viewport
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this call needs the same instance that
        // shows the site.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);

        // Inject floating admin panel once the start page has loaded; run before that, it would
        // go into the empty document that the page replaces
        this.bridge.addWebViewListener(new WebViewListener() {
            // Held per listener instance, so only the first `onPageLoaded` injects; later page
            // loads get the bar only through the native button.
            private boolean injected = false;

            @Override
            public void onPageLoaded(WebView view) {
                if (!injected) {
                    injected = true;
                    injectAdminPanel(view);
                }
            }
        });

        // Native admin button over the WebView, hidden until a double tap; a tap adds the panel
        // to the page shown now
        Button button = new Button(this);
        button.setText("Admin");
        button.setVisibility(View.GONE);
        // Injects into whatever page is showing now, not the start page; the script's own id check
        // stops a second bar on a page that already has one.
        button.setOnClickListener(v -> injectAdminPanel(webView));
        addContentView(button, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adminButton = button;

        // Double-tap toggles the admin button
        webView.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN counts as a tap. Example: a down at 0 ms posts the runnable; a down
            // at 200 ms finds it still set, cancels it and toggles. A second down at 400 ms
            // instead finds the field already cleared and starts a new window.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (doubleTapRunnable != null) {
                    // Second tap detected
                    doubleTapHandler.removeCallbacks(doubleTapRunnable);
                    doubleTapRunnable = null;
                    toggleAdminButton();
                    // Returning false leaves the event unconsumed, so the WebView still handles
                    // the tap for scrolling and links even when it toggles the button.
                    return false;
                }
                // First tap — wait for second
                doubleTapRunnable = () -> doubleTapRunnable = null;
                doubleTapHandler.postDelayed(doubleTapRunnable, 300);
            }
            return false;
        });
    }

    private void toggleAdminButton() {
        // Guards against a toggle before `load()` has created the button; in that case
        // `adminVisible` is left unchanged too.
        if (adminButton != null) {
            adminVisible = !adminVisible;
            adminButton.setVisibility(adminVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The script runs when the start page has loaded, and again on a tap of the admin button. The
     * bar is not added again on later navigations by itself. SITE_URL is placed inside
     * single-quoted JS strings, so it must not contain a single quote.
     */
    private void injectAdminPanel(WebView webView) {
        // JavaScript that adds a floating admin panel to the current page
        String js = "javascript:(function() {" +
            "  if (document.getElementById('_appAdminBar')) return;" +

            // Create admin bar
            "  var bar = document.createElement('div');" +
            "  bar.id = '_appAdminBar';" +
            "  bar.style.cssText = 'position:fixed;bottom:20px;right:10px;z-index:999999;display:flex;flex-direction:column;gap:8px;';" +

            // WordPress Admin button
            "  var b1 = document.createElement('a');" +
            "  b1.href = '" + SITE_URL + "/wp-admin/index.php';" +
            "  b1.innerHTML = '<svg xmlns=\\'http://www.w3.org/2000/svg\\' width=\\'22\\' height=\\'22\\' viewBox=\\'0 0 24 24\\' fill=\\'none\\' stroke=\\'white\\' stroke-width=\\'2\\'><rect x=\\'3\\' y=\\'3\\' width=\\'7\\' height=\\'7\\'/><rect x=\\'14\\' y=\\'3\\' width=\\'7\\' height=\\'7\\'/><rect x=\\'3\\' y=\\'14\\' width=\\'7\\' height=\\'7\\'/><rect x=\\'14\\' y=\\'14\\' width=\\'7\\' height=\\'7\\'/></svg>';" +
            "  b1.style.cssText = 'width:48px;height:48px;background:#1e3a5f;border-radius:50%;display:flex;align-items:center;justify-content:center;text-decoration:none;box-shadow:0 2px 10px rgba(0,0,0,0.3);';" +
            "  b1.title = 'Admin Dashboard';" +
            "  bar.appendChild(b1);" +

            // WooCommerce Orders button
            "  var b2 = document.createElement('a');" +
            "  b2.href = '" + SITE_URL + "/wp-admin/edit.php?post_type=shop_order';" +
            "  b2.innerHTML = '<svg xmlns=\\'http://www.w3.org/2000/svg\\' width=\\'22\\' height=\\'22\\' viewBox=\\'0 0 24 24\\' fill=\\'none\\' stroke=\\'white\\' stroke-width=\\'2\\'><path d=\\'M6 2L3 6v14a2 2 0 002 2h14a2 2 0 002-2V6l-3-4z\\'/><line x1=\\'3\\' y1=\\'6\\' x2=\\'21\\' y2=\\'6\\'/><path d=\\'M16 10a4 4 0 01-8 0\\'/></svg>';" +
            "  b2.style.cssText = 'width:48px;height:48px;background:#7f54b3;border-radius:50%;display:flex;align-items:center;justify-content:center;text-decoration:none;box-shadow:0 2px 10px rgba(0,0,0,0.3);';" +
            "  b2.title = 'WooCommerce Orders';" +
            "  bar.appendChild(b2);" +

            // Products button
            "  var b3 = document.createElement('a');" +
            "  b3.href = '" + SITE_URL + "/wp-admin/edit.php?post_type=product';" +
            "  b3.innerHTML = '<svg xmlns=\\'http://www.w3.org/2000/svg\\' width=\\'22\\' height=\\'22\\' viewBox=\\'0 0 24 24\\' fill=\\'none\\' stroke=\\'white\\' stroke-width=\\'2\\'><line x1=\\'8\\' y1=\\'6\\' x2=\\'21\\' y2=\\'6\\'/><line x1=\\'8\\' y1=\\'12\\' x2=\\'21\\' y2=\\'12\\'/><line x1=\\'8\\' y1=\\'18\\' x2=\\'21\\' y2=\\'18\\'/><line x1=\\'3\\' y1=\\'6\\' x2=\\'3.01\\' y2=\\'6\\'/><line x1=\\'3\\' y1=\\'12\\' x2=\\'3.01\\' y2=\\'12\\'/><line x1=\\'3\\' y1=\\'18\\' x2=\\'3.01\\' y2=\\'18\\'/></svg>';" +
            "  b3.style.cssText = 'width:48px;height:48px;background:#d63384;border-radius:50%;display:flex;align-items:center;justify-content:center;text-decoration:none;box-shadow:0 2px 10px rgba(0,0,0,0.3);';" +
            "  b3.title = 'Manage Products';" +
            "  bar.appendChild(b3);" +

            // Back to website button
            "  var b4 = document.createElement('a');" +
            "  b4.href = '" + SITE_URL + "';" +
            "  b4.innerHTML = '<svg xmlns=\\'http://www.w3.org/2000/svg\\' width=\\'22\\' height=\\'22\\' viewBox=\\'0 0 24 24\\' fill=\\'none\\' stroke=\\'white\\' stroke-width=\\'2\\'><path d=\\'M3 9l9-7 9 7v11a2 2 0 01-2 2H5a2 2 0 01-2-2z\\'/><polyline points=\\'9,22 9,12 15,12 15,22\\'/></svg>';" +
            "  b4.style.cssText = 'width:48px;height:48px;background:#198754;border-radius:50%;display:flex;align-items:center;justify-content:center;text-decoration:none;box-shadow:0 2px 10px rgba(0,0,0,0.3);';" +
            "  b4.title = 'Back to Website';" +
            "  bar.appendChild(b4);" +

            "  document.body.appendChild(bar);" +
            "})();";

        // The script returns at once if an element with id `_appAdminBar` exists, so repeated runs
        // add at most one bar per page. The bar is a fixed column of four round links at the
        // bottom right. The callback is null, so nothing is reported back from the script.
        webView.evaluateJavascript(js, null);
    }
}
