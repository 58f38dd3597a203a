package io.neko.oopzdiscord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that the native core drives: it evaluates scripts and loads pages on the main
 * thread, and hands results back with its id.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class RustWebView extends WebView {
    public final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public final String getWebViewId() {
        return id;
    }

    public final void evalScript(int callbackId, String script) {
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, callbackId)));
    }

    public final void loadUrlMainThread(String url) {
        post(new WebViewLoadTask(this, url, 0));
    }

    public final void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(this, html, 1));
    }
}
