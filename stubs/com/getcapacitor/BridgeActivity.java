// Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime is not on Maven Central):
// only what MainActivity calls. onCreate builds the bridge through load(), which shows its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    protected void load() {
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
    }
}
