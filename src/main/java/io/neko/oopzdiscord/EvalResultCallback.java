/*
 * Forwards the string result of a JavaScript evaluation to native Rust code through Rust.onEval,
 * passing the view's id and the callback id alongside it.
 */
package io.neko.oopzdiscord;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView view;
    public final int callbackId;

    public EvalResultCallback(RustWebView rustWebView, int i) {
        this.view = rustWebView;
        this.callbackId = i;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        RustWebView rustWebView = this.view;
        Rust.onEval(rustWebView.id, this.callbackId, str);
    }
}
