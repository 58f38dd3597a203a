package io.neko.oopzdiscord;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * The app's base activity: it forwards its lifecycle to the native core, shows the web view that
 * hosts the app's page and loads the plugin on it.
 */
public abstract class TauriActivity extends ComponentActivity {
    public MobilePlugin plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.instance);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient webViewClient = new RustWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        webView.addJavascriptInterface(new Ipc(webView, webViewClient), "ipc");
        setContentView(webView);
        attachWebView(webView);
        plugin = new MobilePlugin(this);
        plugin.load(webView);
    }

    public void attachWebView(RustWebView webView) {
    }

    @Override
    protected void onDestroy() {
        plugin.onDestroy();
        super.onDestroy();
    }
}
