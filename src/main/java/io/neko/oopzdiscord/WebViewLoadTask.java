/*
 * Loads content into a RustWebView when run: kind 0 treats the string as a URL, and any other kind
 * passes it to loadData as HTML with a null encoding.
 */
package io.neko.oopzdiscord;

public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String content;

    public WebViewLoadTask(RustWebView rustWebView, String str, int i) {
        this.kind = i;
        this.view = rustWebView;
        this.content = str;
    }

    @Override
    public final void run() {
        RustWebView rustWebView = this.view;
        String str = this.content;
        switch (this.kind) {
            case 0:
                rustWebView.loadUrl(str);
                return;
            default:
                rustWebView.loadData(str, "text/html", null);
                return;
        }
    }
}
