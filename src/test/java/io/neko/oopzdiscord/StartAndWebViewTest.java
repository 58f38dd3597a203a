/*
 * Robolectric tests that build MainActivity and check how it wires its RustWebView: the native
 * lifecycle calls recorded in the static Rust.calls list, the back-press exchange with the page,
 * rotary scroll and pause/resume events, the ipc bridge and script evaluation, JavaScript dialogs,
 * page permissions and the file chooser. start() runs before each test and clears Rust.calls
 * first, so the recorded order begins with this activity's creation. Work posted to the main
 * looper only runs when a test calls idle(). Replies from JsResult receivers and fake
 * PermissionRequests are appended to answers in the order they arrive, so tests can check both
 * values and order.
 */
package io.neko.oopzdiscord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartAndWebViewTest {
    /**
     * Kept after setup so tests can drive later lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RustWebView webView;
    private ShadowWebView web;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void start() {
        // Rust.calls is static, so without this clear the expected call lists would also hold
        // entries from earlier tests.
        Rust.calls.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast fails with ClassCastException if mainWebView is not a RustWebView, which stops
        // every test at setup.
        webView = (RustWebView) activity.mainWebView;
        web = shadowOf(webView);
    }

    private void idle() {
        // Runs every task queued on the main looper; posted page loads, script evaluations and
        // dialog results are only seen after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheWebViewAndLoadsThePlugin() {
        // setup() drives create, start and resume, so exactly these four native calls are
        // expected, with wryCreate between create and start.
        assertEquals(Arrays.asList("create", "wryCreate", "start", "resume"), Rust.calls);
        assertSame(webView, MobilePlugin.currentWeb);
        assertSame(webView, activity.backNavigationRequests.webView);
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(web.getJavascriptInterface("ipc") instanceof Ipc);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void backAsksThePageFirstAndFallsBackOnlyForACurrentRefusal() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first press does not finish the activity; it evaluates a script that sends an Escape
        // key to the page and waits for its answer.
        assertTrue(web.getLastEvaluatedJavascript().contains("key:'Escape'"));
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        // The pending request is remembered so the second press can be checked to reuse it rather
        // than start another.
        BackNavigationRequests.Request pending = activity.backNavigationRequests.request;
        // A second press while one is pending asks nothing new.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertSame(pending, activity.backNavigationRequests.request);
        // A "true" reply means the page handled the back press: the request is cleared and the
        // activity stays open.
        first.onReceiveValue("true");
        assertNull(activity.backNavigationRequests.request);
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> second = web.getLastEvaluatedJavascriptCallback();
        // A stale reply, and a reply after the web view changed, are ignored.
        first.onReceiveValue("false");
        assertFalse(activity.isFinishing());
        // Swapping in another web view makes the second request stale as well, even though it is
        // the latest one.
        activity.attachWebView(new RustWebView(activity, "other"));
        second.onReceiveValue("false");
        assertFalse(activity.isFinishing());

        // With the original view back, a fresh press answered "false" is the only reply here that
        // lets the activity finish.
        activity.attachWebView(webView);
        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
        // The back callback stays enabled after the fallback, so a later press still asks the page
        // first.
        assertTrue(activity.appBack.isEnabled());
    }

    @Test
    public void rotaryScrollAndPauseResumeReachThePage() {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, 1.5f);
        // A one-pointer ACTION_SCROLL from a rotary encoder with a scroll axis of 1.5.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {properties},
            new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        assertTrue(activity.dispatchGenericMotionEvent(event));
        // The page receives a custom event with delta -66.0, which is the 1.5 scroll times -44,
        // and dispatching reports the event as handled.
        assertEquals("window.dispatchEvent(new CustomEvent('oopz-rotary-scroll',{detail:{delta:-66.0}}))", web.getLastEvaluatedJavascript());

        controller.pause();
        assertEquals("window.dispatchEvent(new Event('oopz-android-paused'))", web.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.dispatchEvent(new Event('oopz-android-resumed'))", web.getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeCarriesMessagesScriptsAndPages() {
        // Runs the web view client's page-load callbacks before the bridge is used.
        web.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrlMainThread("https://app.local/");
        idle();
        // loadUrlMainThread posts the load, so the URL only shows up after idle().
        assertEquals("https://app.local/", web.getLastLoadedUrl());
        ((Ipc) web.getJavascriptInterface("ipc")).postMessage("hello");
        webView.evalScript(7, "1+1");
        idle();
        assertEquals("1+1", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        // The first four entries are the start-up calls; the ipc message is recorded with the URL
        // loaded above, and the eval reply carries its id 7 and result "2".
        assertEquals(Arrays.asList("ipc main https://app.local/ hello", "onEval main 7 2"), Rust.calls.subList(4, 6));

        webView.loadHTMLMainThread("<p>hi</p>");
        idle();
        assertEquals("<p>hi</p>", web.getLastLoadData().data);
        // Without parts the tag is the bare prefix; parts are joined after it with slashes.
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/a/b", Logger.Companion.buildTag("a", "b"));
    }

    private JsResult.ResultReceiver receiver() {
        // Prompt results record the text they were confirmed with; any other confirmed result
        // records "confirmed". Cancelled results record nothing.
        return result -> answers.add(result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "confirmed");
    }

    /**
     * With button 0 no button is pressed and the latest dialog is only fetched, after idling, so
     * tests can cancel it or read its view.
     */
    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (button != 0) {
            dialog.getButton(button).performClick();
        }
        idle();
        return dialog;
    }

    @Test
    public void jsDialogsAnswerThePage() {
        WebChromeClient client = web.getWebChromeClient();
        client.onJsAlert(webView, "", "a", new JsResult(receiver()));
        click(DialogInterface.BUTTON_POSITIVE);
        JsResult refused = new JsResult(receiver());
        client.onJsConfirm(webView, "", "c", refused);
        click(DialogInterface.BUTTON_NEGATIVE);
        JsResult closed = new JsResult(receiver());
        client.onJsConfirm(webView, "", "c", closed);
        // Closing the confirm dialog without a button must also cancel the result.
        click(0).cancel();
        client.onJsPrompt(webView, "", "p", "", new JsPromptResult(receiver()));
        // The prompt dialog's custom view is the text field the answer is read from.
        EditText input = (EditText) shadowOf(click(0)).getView();
        // The answer expected below is "ab", so the prompt text is trimmed before it is returned.
        input.setText("  ab \n");
        click(DialogInterface.BUTTON_POSITIVE);
        // Robolectric's JsResult records a cancel instead of answering the receiver.
        assertTrue(shadowOf(refused).wasCancelled());
        assertTrue(shadowOf(closed).wasCancelled());
        // Only the alert and the prompt answer reach the receiver, in that order; both confirms
        // ended as cancels.
        assertEquals(Arrays.asList("confirmed", "ab"), answers);
    }

    private PermissionRequest request(String resource) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://app.local/"); }
            public String[] getResources() { return new String[] {resource}; }
            // Records only the first granted resource, since each request asks for a single one.
            public void grant(String[] resources) { answers.add("grant " + resources[0]); }
            public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void pagePermissionsAndFileChooserGoThroughTheSystem() {
        WebChromeClient client = web.getWebChromeClient();
        // No Android permission is needed: the empty result counts as granted.
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        idle();
        // Audio capture needs RECORD_AUDIO, so this request goes through the activity's permission
        // prompt rather than being granted at once.
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {android.Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED, so the audio request must be denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        // The protected-media grant is recorded before the audio denial, matching the order the
        // requests were answered.
        assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, "deny"), answers);

        List<Uri[]> chosen = new ArrayList<>();
        client.onShowFileChooser(webView, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // The chooser launches the intent from createIntent for a result rather than choosing by
        // itself.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/1");
        // Returning RESULT_OK with a data URI must hand a one-element array holding that URI back
        // to the page's callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertNotNull(chosen.get(0));
        assertEquals(file, chosen.get(0)[0]);
    }
}
