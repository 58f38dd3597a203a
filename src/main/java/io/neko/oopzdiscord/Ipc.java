/*
 * Passes page messages to native code: postMessage is marked as a JavascriptInterface method and
 * forwards each non-null message to Rust.ipc, with the web view's id and the client's current URL.
 */
package io.neko.oopzdiscord;

import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
        Intrinsics.checkNotNullParameter(rustWebView, "webView");
        Intrinsics.checkNotNullParameter(rustWebViewClient, "webViewClient");
        this.webView = rustWebView;
        this.webViewClient = rustWebViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String str) {
        if (str == null) {
            return;
        }
        // The URL is the client's currentUrl as read at the moment of the call.
        Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, str);
    }
}
