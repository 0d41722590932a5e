/*
 * Robolectric tests that start MainActivity on the JVM and check what it sets up. Before each
 * test, launch() starts the activity, gives it window focus, and takes the WebView and admin
 * Button from the content view by child position. The tests then check the following: the
 * edge-to-edge window, system bars hidden again on focus, the WebView settings, the admin-bar
 * script run after the start page finishes loading, and a double tap that toggles the button. Taps
 * are sent through the WebView's own touch listener, not through the view's dispatch path.
 */
package com.landelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE_URL = "https://storefront.example";

    private MainActivity activity;
    private WebView webView;
    private Button adminButton;

    @Before
    public void launch() {
        // setup() runs the activity through create, start, resume and visible, and
        // windowFocusChanged(true) then delivers focus, so code that runs on focus has already run
        // before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The casts depend on child order: WebView first, Button second. Adding views in another
        // order makes these casts throw ClassCastException.
        webView = (WebView) content.getChildAt(0);
        adminButton = (Button) content.getChildAt(1);
    }

    @Test
    public void startShowsTheShopSiteEdgeToEdge() {
        // A separate activity that only reaches create() shows that onCreate on its own already
        // turns off decor fitting.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(created.getWindow().decorFitsSystemWindows());
        assertEquals("Landelia", activity.getTitle().toString());
        assertTrue(webView.isShown());
        assertEquals(SITE_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void focusHidesSystemBarsAgain() {
        WindowInsetsController insets = activity.getWindow().getDecorView().getWindowInsetsController();
        // The AND with this mask keeps only the status and navigation bits. A result of 0 means
        // both bars were requested hidden, and a result equal to bars means both were requested
        // shown.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());

        insets.show(bars);
        // Losing focus must leave the bars that show() requested. Only regaining focus hides them
        // again.
        activity.onWindowFocusChanged(false);
        assertEquals(bars, insets.getRequestedVisibleTypes() & bars);
        activity.onWindowFocusChanged(true);
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void webViewIsSetUp() {
        WebSettings settings = webView.getSettings();
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        // The expected path is the cache directory plus "/databases".
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/databases", settings.getDatabasePath());
        assertFalse(settings.getBlockNetworkImage());
        assertTrue(settings.getLoadsImagesAutomatically());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(settings.supportMultipleWindows());
    }

    @Test
    public void adminPanelScriptAddsOneBarOfFourLinksOnceTheStartPageHasLoaded() {
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // Fires the client's page-finished callback by hand, as if the start URL had just loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE_URL);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // This guard makes the script return early when the bar already exists, so running it
        // again on the same page adds no second bar.
        assertTrue(js.contains("if (document.getElementById('_appAdminBar')) return;"));
        assertTrue(js.contains("b1.href = '" + SITE_URL + "/wp-admin/index.php';"));
        assertTrue(js.contains("b2.href = '" + SITE_URL + "/wp-admin/edit.php?post_type=shop_order';"));
        assertTrue(js.contains("b3.href = '" + SITE_URL + "/wp-admin/edit.php?post_type=product';"));
        assertTrue(js.contains("b4.href = '" + SITE_URL + "';"));
        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of matches. For example, one appendChild(bar) gives two pieces, and 2 - 1 =
        // 1.
        assertEquals(1, js.split("document.body.appendChild\\(bar\\)", -1).length - 1);

        // Evaluating "" marks the last script, so a later check can tell whether anything new was
        // evaluated.
        webView.evaluateJavascript("", null); // the page's own script
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE_URL + "/wp-admin/index.php");
        // The mark is still "" after the admin page finishes loading, which means no script ran
        // for that URL.
        assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void doubleTapTogglesTheAdminButton() {
        assertEquals(View.GONE, adminButton.getVisibility());
        tap();
        tap();
        assertEquals(View.VISIBLE, adminButton.getVisibility());
        // Counting starts over after a toggle: tap three is not paired with tap two, only with tap
        // four.
        tap(); // a third quick tap starts a new pair
        assertEquals(View.VISIBLE, adminButton.getVisibility());
        tap();
        assertEquals(View.GONE, adminButton.getVisibility());

        tap();
        // Waiting 301 ms between two taps is too long for them to count as a double tap, so the
        // button stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
        tap();
        assertEquals(View.GONE, adminButton.getVisibility());
    }

    @Test
    public void adminButtonAddsThePanelToThePageShownNow() {
        tap();
        tap();
        // performClick returns true only when the button has a click listener.
        assertTrue(adminButton.performClick());
        // The click runs the bar script on the page shown now, with no page-finished event needed.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("_appAdminBar"));
    }

    private void tap() {
        // Every tap has down time and event time 0, so gaps between taps can come only from the
        // clock that idleFor advances, not from the events.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The listener must return false so that the tap is not consumed and still reaches the
        // WebView.
        assertFalse(shadowOf(webView).getOnTouchListener().onTouch(webView, down));
    }
}
