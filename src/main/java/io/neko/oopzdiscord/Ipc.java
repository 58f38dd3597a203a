package io.neko.oopzdiscord;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
        D1.f_2.e("webView", rustWebView);
        D1.f_2.e("webViewClient", rustWebViewClient);
        this.webView = rustWebView;
        this.webViewClient = rustWebViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String str) {
        if (str == null) {
            return;
        }
        Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, str);
    }
}
