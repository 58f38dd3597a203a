/*
 * Robolectric tests that drive MainActivity's plugin through execute calls with an action and a
 * payload. They check message notifications and their click activations, saving a download through
 * the document picker, update install paths, session encryption and the voice foreground service.
 * Static state shared between tests is reset before each test, and a fresh activity is set up with
 * notification permission granted. Results come back through Res. run idles the main looper, and
 * await polls for results that finish on other threads.
 */
package io.neko.oopzdiscord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;
import keystore.AndroidKeyStoreProvider;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndFilesTest {
    /**
     * Granted in setUp so that each test starts with notifications allowed, and denied only where
     * a test needs it.
     */
    static final String POST = "android.permission.POST_NOTIFICATIONS";
    /**
     * The extra that a notification's content intent carries to identify its click.
     */
    static final String CLICK = "oopz.notification.clickId";
    /**
     * The inbox is static, so whatever one test posts or clicks stays visible to the next unless
     * it is cleared.
     */
    final NotificationClickInbox inbox = MessageNotifications.inbox;
    ActivityController<MainActivity> ctl;
    MainActivity activity;

    /**
     * Records the invoke's answer. n counts resolve and reject calls together, so a test can tell
     * whether an invoke was answered, and how often.
     */
    static final class Res implements Invoke.Callback {
        /**
         * Volatile, so await's polling loop sees a value written by another thread.
         */
        volatile JSObject ok;
        volatile String err;
        volatile int n;

        public void resolve(JSObject d) { ok = d; n++; }

        public void reject(String m) { err = m; n++; }
    }

    @Before
    public void setUp() throws Exception {
        // These static collections outlive each test's activity, so they are emptied to stop
        // earlier tests from affecting counts and lookups.
        inbox.posted.clear();
        inbox.idsByTag.clear();
        inbox.clicks.clear();
        MediaKeepAlive.activeKeepAlives.clear();
        // The open-picker slot is static in MobilePlugin, so a picker left open by another test
        // would refuse this one's.
        Field slot = MobilePlugin.class.getDeclaredField("systemActivities");
        // The field is private, so reflection needs access before it can be reset.
        slot.setAccessible(true);
        ((SystemActivityRequests<?>) slot.get(null)).pending = null;
        // Installed before the activity starts, so the "AndroidKeyStore" lookups in the key tests
        // and in the plugin have a provider under Robolectric.
        AndroidKeyStoreProvider.install();
        // setup() moves the activity through create, start and resume, so the plugin and main web
        // view exist before any run call.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ctl.get();
        shadowOf(activity.getApplication()).grantPermissions(POST);
    }

    /**
     * Wraps the action and payload the way MobileArgs.parse expects them, then idles the main
     * looper so any main-thread work that execute posted finishes before returning.
     */
    Res run(String action, String payload) throws Exception {
        Res r = new Res();
        activity.plugin.execute(new Invoke(
            new JSObject().put("action", action).put("payload", new JSObject(payload)), r));
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so a
     * result posted back to it can arrive.
     */
    static void await(Res r) throws Exception {
        for (int i = 0; i < 500 && r.n == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Posts a notification with title T, checks that it shows under the tag with id 74, and
     * returns the intent saved in its content PendingIntent, which tests can feed to onNewIntent
     * as a click.
     */
    Intent post(String tag, String target) throws Exception {
        assertNotNull(run("notify", "{tag:'" + tag + "',title:'T',body:'B',target:" + target + "}").ok);
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class))
            .getNotification(tag, 74);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void notifyAsksPermissionPostsAndItsClickActivatesThePage() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(POST);
        assertFalse(run("notificationStatus", "{}").ok.getBoolean("granted"));
        // With permission denied, notify is expected to reject with this text.
        assertEquals("系统通知未授权或已关闭，请在系统设置中开启", run("notify", "{}").err);
        Res asked = run("notificationPermission", "{}");
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST, req.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(POST);
        // A result of 0 is PERMISSION_GRANTED, and it should resolve the pending
        // notificationPermission call with granted true.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0});
        assertTrue(asked.ok.getBoolean("granted"));
        assertTrue(run("notificationStatus", "{}").ok.getBoolean("granted"));

        Intent click = post("t", "{notificationAccount:'a',notificationSession:'s',"
            + "kind:'channel',serverId:'v',channelId:'c'}");
        String id = click.getStringExtra(CLICK);
        // Delivering the saved intent acts as the click, and the page is expected to be told
        // through an event on the current web view.
        activity.onNewIntent(click);
        assertEquals("window.dispatchEvent(new Event('oopz-android-notification'))",
            shadowOf(MobilePlugin.currentWeb).getLastEvaluatedJavascript());
        JSONObject act = run("notificationActivation", "{}").ok.getJSONObject("activation");
        assertEquals(id, act.getString("id"));
        assertEquals("c", act.getJSONObject("target").getString("channelId"));
        // After the ack, the same activation is expected to be gone.
        run("notificationActivationAck", "{id:'" + id + "'}");
        assertTrue(run("notificationActivation", "{}").ok.isNull("activation"));
    }

    @Test
    public void clickTargetsNeedTheirFieldsAreReplacedByTagCappedAndCountOnce() throws Exception {
        String direct = "{notificationAccount:'a',notificationSession:'s',kind:'direct',uid:'u'";
        // A direct target without a name is expected to post without a click extra and leave no
        // entry in posted.
        assertFalse(post("p", direct + "}").hasExtra(CLICK));
        assertTrue(inbox.posted.isEmpty());
        Intent old = post("d", direct + ",name:'n'}");
        // Reposting tag d is expected to replace its earlier entry, so posted keeps one entry and
        // the old intent's click is ignored.
        Intent current = post("d", direct + ",name:'m'}");
        assertEquals(1, inbox.posted.size());
        activity.onNewIntent(new Intent(old));
        assertTrue(inbox.clicks.isEmpty());
        activity.onNewIntent(new Intent(current));
        assertEquals(1, inbox.clicks.size());
        inbox.clicks.clear();
        // A second click on the same notification is expected to add nothing.
        activity.onNewIntent(new Intent(current));
        assertTrue(inbox.clicks.isEmpty());
        // posted already holds d, so these 70 posts bring it to 71 tags. A cap of 64 evicts the
        // oldest 7 (d and k0 to k5), which leaves k6 as the oldest tag kept.
        for (int i = 0; i < 70; i++) {
            post("k" + i, direct + ",name:'n'}");
        }
        assertEquals(64, inbox.posted.size());
        assertFalse(inbox.idsByTag.containsKey("k5"));
        assertTrue(inbox.idsByTag.containsKey("k6"));
    }

    @Test
    public void saveDownloadCopiesTheFileToThePickedDocument() throws Exception {
        // A fixed seed gives the same 20000 bytes on every run, and the size spans more than a
        // small buffer.
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        File source = new File(activity.getCacheDir(), "a.bin");
        Files.write(source.toPath(), data);
        Res r = run("saveDownload", "{path:'" + source + "',name:'a.bin'}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("a.bin", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://docs/a");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Whatever the plugin writes to this URI is captured in out, so the copied bytes can be
        // compared with the source.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        // Answers the picker as if the user chose the document, and the copy is then expected to
        // finish off the main thread, hence await.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await(r);
        assertEquals(uri.toString(), r.ok.getString("path"));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void saveIsRefusedWhileOneIsOpenAndCancelledByPickerOrNewPage() throws Exception {
        String args = "{path:'/none',name:'x'}";
        Res r = run("saveDownload", args);
        // While the first picker is open, the slot is taken, so a second save is expected to be
        // refused.
        assertEquals("附件正在保存，请稍后重试", run("saveDownload", args).err);
        shadowOf(activity).receiveResult(
            shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker is expected to resolve the first call as cancelled, not as an
        // error.
        assertTrue(r.ok.getBoolean("cancelled"));
        Res next = run("saveDownload", args);
        // Loading a new page is expected to cancel the pending save at once.
        activity.plugin.load(new WebView(activity));
        assertTrue(next.ok.getBoolean("cancelled"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/x")));
        // Gives a late worker time to answer again. n must stay 1, so the result that arrives
        // after cancellation is ignored.
        Thread.sleep(100);
        assertEquals(1, next.n);
    }

    @Test
    public void installOpensTheUpdateApkOrSendsTheUserToSettings() throws Exception {
        File dir = new File(run("updateDirectory", "{}").ok.getString("path"));
        // Update files are expected to live in an updates folder under the app's files directory.
        assertEquals(new File(activity.getFilesDir(), "updates"), dir);
        dir.mkdirs();
        File apk = new File(dir, "x.apk");
        apk.createNewFile();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // When installs may be requested, the APK is expected to open through the app's
        // FileProvider as a content URI.
        assertNotNull(run("install", "{path:'" + apk + "'}").ok);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("io.neko.oopzdiscord.fileprovider", view.getData().getAuthority());
        File link = new File(dir, "link.apk");
        File out = new File(activity.getFilesDir(), "x.apk");
        out.createNewFile();
        Files.createSymbolicLink(link.toPath(), out.toPath());
        // A path that climbs out through .. and a symlink that points outside are both expected to
        // be refused, so the check must resolve the real location of the file.
        for (String outside : new String[] {dir + "/../x.apk", link.toString()}) {
            assertEquals("更新安装包不在允许的目录，请重新下载",
                run("install", "{path:'" + outside + "'}").err);
        }
        // Without install permission, the call is expected to fail and send the user to the
        // unknown-sources settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertNotNull(run("install", "{path:'" + apk + "'}").err);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use, and the Android key store takes no stream, so null
        // is passed.
        store.load(null);
        return store;
    }

    @Test
    public void encryptAndDecryptRoundTripUnderTheSessionKey() throws Exception {
        // Deleting the alias first means encrypt must create the key itself.
        keys().deleteEntry("oopz-session-v1");
        String sealed = run("encrypt", "{data:'c2Vzc2lvbg=='}").ok.getString("data");
        assertTrue(keys().containsAlias("oopz-session-v1"));
        assertEquals("c2Vzc2lvbg==", run("decrypt", "{data:'" + sealed + "'}").ok.getString("data"));
    }

    @Test
    public void decryptRefusesShortInputAndAMissingKey() throws Exception {
        String sealed = run("encrypt", "{data:'AAAA'}").ok.getString("data");
        // 36 base64 characters decode to 27 bytes, which the test expects to fail a Kotlin require
        // check.
        assertEquals("Failed requirement.", run("decrypt", "{data:'" + "A".repeat(36) + "'}").err);
        keys().deleteEntry("oopz-session-v1");
        // With the key gone, decrypt is expected to reject with this text and not create a new key
        // in its place.
        assertEquals("登录密钥已失效，请重新登录", run("decrypt", "{data:'" + sealed + "'}").err);
        assertFalse(keys().containsAlias("oopz-session-v1"));
    }

    @Test
    public void voiceServiceRunsInForegroundWithAWakeLockAndLeaves() throws Exception {
        int[] left = {0};
        // Counts calls to the service's leave hook in place of a real voice leave.
        VoiceService.leaveCallback = () -> {
            left[0]++;
            return Unit.INSTANCE;
        };
        ServiceController<VoiceService> c =
            Robolectric.buildService(VoiceService.class).create().startCommand(0, 1);
        VoiceService s = c.get();
        // The voice service is expected to run in the foreground under id 73, with an ongoing
        // notification.
        assertEquals(73, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Starting the service is expected to resume the main web view.
        assertTrue(shadowOf(activity.mainWebView).wasOnResumeCalled());
        // Firing the notification's first action is expected to leave once and stop the service.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(1, left[0]);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Removing the task is also expected to leave, which brings the count to 2.
        s.onTaskRemoved(null);
        assertEquals(2, left[0]);
        c.destroy();
        // Destroying the service is expected to release the wake lock and drop its keep-alive.
        assertFalse(lock.isHeld());
        assertTrue(MediaKeepAlive.activeKeepAlives.isEmpty());
    }

    @Test
    public void pauseKeepsTheWebViewRunningOnlyWhileVoiceIsKeptAlive() throws Exception {
        ctl.pause();
        // Without voice, pausing the activity is expected to pause its web view.
        assertFalse(shadowOf(activity.mainWebView).wasOnResumeCalled());
        ServiceController<VoiceService> c =
            Robolectric.buildService(VoiceService.class).create().startCommand(0, 1);
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        other.pause();
        // While the voice service is running, a paused activity is expected to keep its web view
        // resumed.
        assertTrue(shadowOf(other.get().mainWebView).wasOnResumeCalled());
        c.destroy();
    }
}
