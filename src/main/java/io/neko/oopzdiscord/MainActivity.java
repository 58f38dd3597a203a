package io.neko.oopzdiscord;

import a.F_2;
import a.c_2;
import a.p_2;
import a.q_2;
import a.r_2;
import a.s_2;
import a.t_2;
import a.v_2;

import edge.DarkThemeDetector;
import edge.EdgeToEdgeDefaults;

import views.InsetsListener;
import views.ViewInsets;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MainActivity extends TauriActivity {
    public final BackNavigationRequests<RustWebView> backNavigationRequests = new BackNavigationRequests<>();
    public WebView mainWebView;
    public static final int UNUSED_FLAGS = 0;

    // System back first sends an Escape key press to the page; the page's answer decides the fallback.
    public final v_2 appBack = new v_2(true) {
        @Override
        public final void a() {
            // With no web view, back is handed to i().c(). The callback is flagged off with
            // b(false) around that call, and finally restores b(true) even if it throws.
            MainActivity mainActivity = MainActivity.this;
            WebView webView = mainActivity.mainWebView;
            if (webView == null) {
                v_2 callback = mainActivity.appBack;
                callback.b(false);
                try {
                    mainActivity.i().c();
                } finally {
                    callback.b(true);
                }
                return;
            }
            BackNavigationRequests backNavigationRequests = mainActivity.backNavigationRequests;
            BackNavigationRequests.Request request;
            // A second back press while a request is pending is ignored. So is one for a web view
            // other than the registered one.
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
            // keydown. BackEscapeCallback receives that result.
            webView.evaluateJavascript("(function(){var e=new KeyboardEvent('keydown',{key:'Escape',code:'Escape',bubbles:true,cancelable:true});(document.activeElement||document.body||document).dispatchEvent(e);return e.defaultPrevented;})()", new BackEscapeCallback(mainActivity, request, webView));
        }
    };

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        D1.f_2.e("event", motionEvent);
        // Rotary encoder scrolling is forwarded to the page as a custom event.
        if (motionEvent.getAction() != 8 || !motionEvent.isFromSource(4194304)) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        // Action 8 is ACTION_SCROLL and axis 26 is AXIS_SCROLL. The value is negated and scaled by
        // 44, so a reading of 1.0 sends delta -44.0.
        float axisValue = -motionEvent.getAxisValue(26) * 44;
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new CustomEvent('oopz-rotary-scroll',{detail:{delta:" + axisValue + "}}))", null);
        }
        // Rotary scrolls are consumed even when no web view is present.
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Edge-to-edge is set up before super.onCreate. The first style has zero scrims and the
        // second the default ones. The implementation is chosen by API level: 30, 29, 28, 26, or
        // older.
        C1.l_2 function1 = DarkThemeDetector.isDarkTheme;
        F_2 systemBarStyle = new F_2(0, 0, function1);
        F_2 systemBarStyle2 = new F_2(EdgeToEdgeDefaults.lightScrim, EdgeToEdgeDefaults.darkScrim, function1);
        View decorView = getWindow().getDecorView();
        D1.f_2.d("window.decorView", decorView);
        Resources resources = decorView.getResources();
        D1.f_2.d("view.resources", resources);
        boolean booleanValue = (Boolean) function1.d(resources);
        Resources resources2 = decorView.getResources();
        D1.f_2.d("view.resources", resources2);
        boolean booleanValue2 = (Boolean) function1.d(resources2);
        int sdkInt = Build.VERSION.SDK_INT;
        O1.a_2 edgeToEdge;
        if (sdkInt >= 30) {
            edgeToEdge = new t_2();
        } else if (sdkInt >= 29) {
            edgeToEdge = new s_2();
        } else if (sdkInt >= 28) {
            edgeToEdge = new r_2();
        } else if (sdkInt >= 26) {
            edgeToEdge = new q_2();
        } else {
            edgeToEdge = new p_2();
        }
        Window window = getWindow();
        D1.f_2.d("window", window);
        edgeToEdge.B(systemBarStyle, systemBarStyle2, window, decorView, booleanValue, booleanValue2);
        Window window2 = getWindow();
        D1.f_2.d("window", window2);
        edgeToEdge.a(window2);
        super.onCreate(bundle);
        // Handles the launching intent. Its click id extra is removed, so a later pass over the
        // same intent does nothing.
        handleIntent(getIntent());
        View content = findViewById(android.R.id.content);
        InsetsListener insetsListener = new InsetsListener(this);
        ViewInsets.setInsetsListener(content, insetsListener);
    }

    @Override
    public final void onDestroy() {
        // Drops the web view references so a pending back request cannot be answered after
        // destroy.
        BackNavigationRequests<RustWebView> backNavigationRequests = this.backNavigationRequests;
        backNavigationRequests.webView = null;
        backNavigationRequests.request = null;
        this.mainWebView = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        D1.f_2.e("intent", intent);
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // The page is told about the pause before super.onPause runs.
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-paused'))", null);
        }
        super.onPause();
        // Keep the web view running while media is being kept alive.
        if (!MediaKeepAlive.activeKeepAlives.isEmpty()) {
            WebView currentWeb2 = MobilePlugin.currentWeb;
            if (currentWeb2 != null) {
                currentWeb2.onResume();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView currentWeb = MobilePlugin.currentWeb;
        if (currentWeb != null) {
            currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-resumed'))", null);
        }
    }

    @Override
    public final void attachWebView(RustWebView rustWebView) {
        D1.f_2.e("webView", rustWebView);
        BackNavigationRequests<RustWebView> backNavigationRequests = this.backNavigationRequests;
        if (this.mainWebView != rustWebView) {
            backNavigationRequests.webView = null;
            backNavigationRequests.request = null;
        }
        this.mainWebView = rustWebView;
        if (backNavigationRequests.webView != rustWebView) {
            backNavigationRequests.webView = null;
            backNavigationRequests.request = null;
        }
        backNavigationRequests.webView = rustWebView;
        v_2 onBackPressedCallback = this.appBack;
        for (c_2 cancellable : (CopyOnWriteArrayList<c_2>) onBackPressedCallback.b) {
            cancellable.cancel();
        }
        i().a(this, onBackPressedCallback);
    }

    // Records a click on a message notification and tells the page about it.
    public final void handleIntent(Intent intent) {
        NotificationClickInbox inbox = MessageNotifications.inbox;
        // Only the app's own ".MESSAGE_NOTIFICATION" action is handled.
        if (intent != null && D1.f_2.a(intent.getAction(), getPackageName() + ".MESSAGE_NOTIFICATION")) {
            String clickId = intent.getStringExtra("oopz.notification.clickId");
            // The click id is removed from the intent so the same intent cannot record the click
            // twice.
            intent.removeExtra("oopz.notification.clickId");
            Uri data = intent.getData();
            if (data != null && D1.f_2.a(data.getScheme(), "oopz-next")
                    && D1.f_2.a(data.getAuthority(), "notification") && data.getPathSegments().size() == 1
                    && D1.f_2.a(data.getLastPathSegment(), clickId)) {
                synchronized (inbox) {
                    if (clickId == null) {
                        return;
                    }
                    // Removing the posted entry makes each click id count only once; ids that were
                    // never posted are ignored.
                    NotificationClickInbox.Posted posted = (NotificationClickInbox.Posted) inbox.posted.remove(clickId);
                    if (posted == null) {
                        return;
                    }
                    // The latest id for the key is cleared only if it still points at this click.
                    if (D1.f_2.a(inbox.latestClickIds.get(posted.key), clickId)) {
                        inbox.latestClickIds.remove(posted.key);
                    }
                    inbox.clicks.put(clickId, new NotificationClickInbox.Click(clickId, posted.target));
                    // Keeps clicks at no more than 64 entries by removing one key per pass.
                    while (inbox.clicks.size() > 64) {
                        LinkedHashMap clicks = inbox.clicks;
                        Set keys = clicks.keySet();
                        D1.f_2.d("<get-keys>(...)", keys);
                        clicks.remove(v1.g_2.Q(keys));
                    }
                }
                // The page is notified outside the inbox lock.
                WebView currentWeb = MobilePlugin.currentWeb;
                if (currentWeb != null) {
                    currentWeb.evaluateJavascript("window.dispatchEvent(new Event('oopz-android-notification'))", null);
                }
            }
        }
    }
}
