/*
 * Starts MainActivity the same way the tests do and prints its title. For each child of the
 * content view, it prints the class name, whether it is shown, and for a WebView the last URL it
 * loaded. It asserts nothing, so it fails only if start-up throws.
 */
package com.landelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does and prints what its screen holds: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println(activity.getTitle());
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            // isShown is true only when the view and all of its ancestors are visible and attached
            // to a window.
            System.out.println(view.getClass().getSimpleName() + (view.isShown() ? " on screen" : " hidden")
                + (view instanceof WebView ? ", opened " + shadowOf((WebView) view).getLastLoadedUrl() : ""));
        }
    }
}
