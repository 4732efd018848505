// Plain stand-in for Capacitor's BridgeActivity: the Capacitor host and its web app are not part
// of this build, so this opens an empty WebView where the bridge would load the web app.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Capacitor's BridgeActivity, no Bridge or plugins are set up here, and the WebView
        // loads no page.
        setContentView(new WebView(this));
    }
}
