/*
 * Receives the string result of a page script asked to handle a back press, and decides whether
 * native back navigation should run. The reply is matched against the activity's single
 * outstanding BackNavigationRequests.Request and the WebView it was issued for, so a reply to an
 * older request counts as STALE and does nothing. Only a current request whose page did not answer
 * "true" falls through to the dispatcher, with the activity's own back callback disabled for that
 * one call.
 */
package io.neko.oopzdiscord;

import androidx.activity.OnBackPressedCallback;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;
    public final BackNavigationRequests.Request request;

    /**
     * The WebView argument is not stored; staleness is judged from the request's own scope
     * instead.
     */
    public BackNavigationCallback(MainActivity mainActivity, BackNavigationRequests.Request request, WebView webView) {
        this.activity = mainActivity;
        this.request = request;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        MainActivity mainActivity = this.activity;
        BackNavigationRequests backNavigationRequests = mainActivity.backNavigationRequests;
        boolean equal = "true".equals(str);
        BackNavigationRequests.Request request = backNavigationRequests.request;
        BackNavigationRequests.Result result = BackNavigationRequests.Result.FALLBACK;
        BackNavigationRequests.Request request2 = this.request;
        BackNavigationRequests.Result result2;
        // Both the request identity and its WebView must still match; clearing the request here
        // makes any second reply for it STALE.
        if (request == request2 && backNavigationRequests.webView == request2.scope) {
            backNavigationRequests.request = null;
            result2 = equal ? BackNavigationRequests.Result.CONSUMED : result;
        } else {
            result2 = BackNavigationRequests.Result.STALE;
        }
        // Returns when the page consumed the press, the reply was stale, or the activity is
        // finishing or destroyed.
        if (result2 != result || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        // The page did not handle back: run the default back navigation with our callback disabled.
        OnBackPressedCallback backCallback = mainActivity.appBack;
        backCallback.setEnabled(false);
        // Re-enabling in finally keeps back handling switched on even if the dispatcher throws.
        try {
            mainActivity.getOnBackPressedDispatcher().onBackPressed();
        } finally {
            backCallback.setEnabled(true);
        }
    }
}
