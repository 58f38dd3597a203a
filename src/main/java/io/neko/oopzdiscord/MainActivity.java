/*
 * Hosts the app's web view and relays activity events to the page. Back presses become a synthetic
 * Escape keydown, rotary scrolls become a custom event, and pause and resume become window events.
 * Message notification clicks are stored in the shared inbox before the page is told about them.
 * backNavigationRequests ties at most one pending back request to the web view that was last
 * attached, and attachWebView, onDestroy and handleOnBackPressed keep it in step with mainWebView.
 * Page events go to MobilePlugin.currentWeb, while back handling uses mainWebView.
 */
package io.neko.oopzdiscord;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.view.ViewCompat;

import edge.DarkThemeDetector;
import edge.EdgeToEdgeDefaults;

import views.InsetsListener;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends TauriActivity {
    /**
     * While its request is non-null, further back presses return without running another script.
     */
    public final BackNavigationRequests<RustWebView> backNavigationRequests = new BackNavigationRequests<>();
    /**
     * Set by attachWebView and cleared in onDestroy; while it is null, back presses fall through
     * to the dispatcher.
     */
    public WebView mainWebView;

    // System back first sends an Escape key press to the page; the page's answer decides the fallback.
    public final OnBackPressedCallback appBack = new OnBackPressedCallback(true) {
        @Override
        public final void handleOnBackPressed() {
            // With no web view, back is handed to the dispatcher's onBackPressed. The callback is
            // disabled around that call, and finally re-enabled even if it throws.
            MainActivity mainActivity = MainActivity.this;
            WebView webView = mainActivity.mainWebView;
            if (webView == null) {
                OnBackPressedCallback callback = mainActivity.appBack;
                // Without disabling, the dispatcher would pick this same enabled callback again
                // and recurse.
                callback.setEnabled(false);
                try {
                    mainActivity.getOnBackPressedDispatcher().onBackPressed();
                } finally {
                    callback.setEnabled(true);
                }
                return;
            }
            BackNavigationRequests backNavigationRequests = mainActivity.backNavigationRequests;
            BackNavigationRequests.Request request;
            // A request is made only when the bound web view is mainWebView and none is pending;
            // otherwise the press is swallowed, not passed on.
            if (backNavigationRequests.webView == webView && backNavigationRequests.request == null) {
                request = new BackNavigationRequests.Request(webView);
                backNavigationRequests.request = request;
            } else {
                request = null;
            }
            if (request == null) {
                return;
            }
            // The script returns true when a page handler called preventDefault on the Escape
            // keydown. BackNavigationCallback receives that result.
            webView.evaluateJavascript("(function(){var e=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',bubbles:true,cancelable:true});(document.activeElement||document.body||document).dispatchEvent(e);return e.defaultPrevented;})()", new BackNavigationCallback(mainActivity, request, webView));
        }
    };

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        // Rotary encoder scrolling is forwarded to the page as a custom event.
        if (motionEvent.getAction() != MotionEvent.ACTION_SCROLL || !motionEvent.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        // The scroll axis is negated and scaled by 44, so an axis value of 1.0 becomes a delta of
        // -44.0 in the event detail.
        float axisValue = -motionEvent.getAxisValue(MotionEvent.AXIS_SCROLL) * 44;
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new CustomEvent('oopz-rotary-scroll',{detail:{delta:" + axisValue + "}}))", null);
        }
        // Rotary scrolls are reported as handled even when there is no web view, so they never
        // reach super.
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Edge-to-edge is set up before super.onCreate. The first style has zero scrims and the
        // second the default ones. EdgeToEdge chooses the implementation by API level.
        Function1 isDarkTheme = DarkThemeDetector.isDarkTheme;
        SystemBarStyle statusBarStyle = SystemBarStyle.auto(0, 0, isDarkTheme);
        SystemBarStyle navigationBarStyle = SystemBarStyle.auto(EdgeToEdgeDefaults.lightScrim, EdgeToEdgeDefaults.darkScrim, isDarkTheme);
        EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);
        // handleIntent runs after super.onCreate, so the launching intent gets the same
        // notification handling that onNewIntent gives later intents.
        super.onCreate(bundle);
        handleIntent(getIntent());
        View content = findViewById(android.R.id.content);
        InsetsListener insetsListener = new InsetsListener(this);
        // Edge-to-edge drawing puts content behind the system bars, so insets are handled by
        // InsetsListener on the content view.
        ViewCompat.setOnApplyWindowInsetsListener(content, insetsListener);
    }

    @Override
    public final void onDestroy() {
        // Both the back binding and mainWebView are cleared, so the activity no longer holds the
        // web view through them.
        BackNavigationRequests<RustWebView> backNavigationRequests = this.backNavigationRequests;
        backNavigationRequests.webView = null;
        backNavigationRequests.request = null;
        this.mainWebView = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent; because handleIntent removes the click id
        // extra from this same object, handling it a second time finds no id and records nothing.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-paused'))", null);
        }
        super.onPause();
        // Keep the web view running while media is being kept alive.
        if (!MediaKeepAlive.activeKeepAlives.isEmpty()) {
            WebView currentWeb2 = MobilePlugin.currentWeb;
            if (currentWeb2 != null) {
                // Calling onResume after super.onPause reverses a WebView.onPause if one was made
                // during it.
                currentWeb2.onResume();
            }
        }
    }

    @Override
    public final void onResume() {
        // super.onResume runs first, so the page hears of the resume only after the activity has
        // resumed.
        super.onResume();
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-resumed'))", null);
        }
    }

    @Override
    public final void attachWebView(RustWebView rustWebView) {
        Intrinsics.checkNotNullParameter(rustWebView, "webView");
        BackNavigationRequests<RustWebView> backNavigationRequests = this.backNavigationRequests;
        // Switching to a different web view drops the binding and any pending request, so a
        // request made for the old view can't block back presses for the new one.
        if (this.mainWebView != rustWebView) {
            backNavigationRequests.webView = null;
            backNavigationRequests.request = null;
        }
        this.mainWebView = rustWebView;
        // This covers a binding that is out of step with mainWebView; when both already point at
        // this view, a pending request survives re-attaching.
        if (backNavigationRequests.webView != rustWebView) {
            backNavigationRequests.webView = null;
            backNavigationRequests.request = null;
        }
        backNavigationRequests.webView = rustWebView;
        // Removing before re-adding avoids a double registration and makes appBack the most
        // recently added callback, so the dispatcher tries it first; tying it to this activity's
        // lifecycle unregisters it on destroy.
        this.appBack.remove();
        getOnBackPressedDispatcher().addCallback(this, this.appBack);
    }

    // Records a click on a message notification and tells the page about it.
    public final void handleIntent(Intent intent) {
        NotificationClickInbox inbox = MessageNotifications.inbox;
        // Only intents whose action is the runtime package name followed by .MESSAGE_NOTIFICATION
        // are handled.
        if (intent != null && Intrinsics.areEqual(intent.getAction(), getPackageName() + ".MESSAGE_NOTIFICATION")) {
            String clickId = intent.getStringExtra("oopz.notification.clickId");
            // The extra is removed as soon as it is read, so the same intent object can't record a
            // click twice.
            intent.removeExtra("oopz.notification.clickId");
            Uri data = intent.getData();
            if (data != null && Intrinsics.areEqual(data.getScheme(), "oopz-next")
                    && Intrinsics.areEqual(data.getAuthority(), "notification") && data.getPathSegments().size() == 1
                    && Intrinsics.areEqual(data.getLastPathSegment(), clickId)) {
                // The whole inbox is locked because currentActivation reads clicks under this same
                // monitor.
                synchronized (inbox) {
                    if (clickId == null) {
                        return;
                    }
                    // Removing the posted entry consumes it, so a second click with the same id
                    // finds nothing and is ignored.
                    NotificationClickInbox.Posted posted = (NotificationClickInbox.Posted) inbox.posted.remove(clickId);
                    if (posted == null) {
                        return;
                    }
                    // The tag mapping is dropped only if it still points to this id, so a newer
                    // notification under the same tag keeps its entry.
                    if (Intrinsics.areEqual(inbox.idsByTag.get(posted.tag), clickId)) {
                        inbox.idsByTag.remove(posted.tag);
                    }
                    inbox.clicks.put(clickId, new NotificationClickInbox.Click(clickId, posted.target));
                    // clicks is capped at 64 entries by dropping the first key in iteration order
                    // until the size fits.
                    while (inbox.clicks.size() > 64) {
                        LinkedHashMap clicks = inbox.clicks;
                        Set keys = clicks.keySet();
                        Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                        clicks.remove(CollectionsKt.first(keys));
                    }
                }
                // The page is told only after a click has been recorded; each earlier return skips
                // the event.
                WebView currentWeb = MobilePlugin.currentWeb;
                if (currentWeb != null) {
                    currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-notification'))", null);
                }
            }
        }
    }
}
