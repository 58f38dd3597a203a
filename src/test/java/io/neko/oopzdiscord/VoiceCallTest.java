/*
 * Robolectric tests of the voice side of MobilePlugin, where each action is sent as an Invoke
 * through activity.plugin.execute and answered through a Res callback. They cover joining with
 * permission prompts, the Agora engine (RtcEngine) and the TRTC engine, mute, deafen, token
 * renewal, volume, music mixing, audio routing, snapshots built from engine events, dropping
 * events from older sessions, and the applyWithRollback and MediaStopAttempts helpers. Engine
 * instances and VoiceService.leaveCallback are static and outlive an activity, so setUp resets
 * them and tearDown sends leave after every test. send idles the looper once and returns; run
 * polls until a reply arrives.
 */
package io.neko.oopzdiscord;

import static java.nio.charset.StandardCharsets.UTF_8;
import static io.neko.oopzdiscord.AudioSettingTransactionKt.applyWithRollback;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.*;
import android.os.Looper;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef.TRTCVolumeInfo;
import com.tencent.trtc.TRTCCloudListener;
import io.agora.rtc2.*;
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private static final String BT = "android.permission.BLUETOOTH_CONNECT";
    private static final String MIC = "android.permission.RECORD_AUDIO";
    private MainActivity activity;

    /**
     * Both fields stay null until the plugin replies; await polls on exactly that.
     */
    static final class Res implements Invoke.Callback {
        JSObject data;
        String error;

        public void resolve(JSObject d) { data = d; }

        public void reject(String m) { error = m; }
    }

    @Before
    public void setUp() {
        // Shared engine instances are static, so a call left by an earlier test would otherwise be
        // seen by this one.
        TRTCCloud.destroySharedInstance();
        RtcEngine.destroy();
        VoiceService.leaveCallback = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Sent even when nothing was joined, so leave must also succeed while idle.
        run("leave", "{}");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Res await(Res r) throws Exception {
        // Up to 1000 rounds of 5 ms, about five seconds; if nothing arrives the Res comes back
        // with both fields null and the test's own assertions fail.
        for (int i = 0; i < 1000 && r.data == null && r.error == null; i++) {
            Thread.sleep(5);
            idle();
        }
        return r;
    }

    private Res send(String action, String payload) throws Exception {
        Res r = new Res();
        // The payload text is spliced into a string that org.json parses leniently, so single
        // quotes and unquoted keys are accepted.
        activity.plugin.execute(new Invoke(new JSObject("{action:'" + action + "',payload:" + payload + "}"), r));
        idle();
        return r;
    }

    private Res run(String action, String payload) throws Exception {
        return await(send(action, payload));
    }

    private JSObject snap() throws Exception {
        return run("snapshot", "{}").data;
    }

    /**
     * Deliberately left open: join and callers append the quoted supplier and the closing brace.
     */
    private static final String JOIN = "{appId:'1400000001',uid:'1001',token:'tok',roomId:'r1',supplier:";

    private Res join(String supplier) throws Exception {
        // Granting both permissions up front lets join go straight to the engine without
        // prompting.
        shadowOf(activity.getApplication()).grantPermissions(BT, MIC);
        Res r = run("join", JOIN + "'" + supplier + "'}");
        // The short sleep and extra idle let background work scheduled around the join post to the
        // main looper and run before the test checks engine state.
        Thread.sleep(30);
        idle();
        return r;
    }

    private void answer(String permission, int result) {
        // 0 is PERMISSION_GRANTED; the shadow application is granted too, so later permission
        // checks agree with the delivered result.
        if (result == 0) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each prompt must ask for exactly this one permission.
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        // As Android delivers it, which also ends the activity's pending request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1,
            new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle();
    }

    /**
     * Linear search of remoteUsers by uid string; returns null when the uid is absent.
     */
    private static JSONObject user(JSObject snap, String uid) throws Exception {
        JSONArray users = snap.getJSONArray("remoteUsers");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private void assertVoiceServiceStarted() {
        assertEquals(VoiceService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(VoiceService.leaveCallback);
    }

    @Test
    public void trtcJoinAsksBluetoothThenMicrophone() throws Exception {
        // send rather than run, because the join waits on two permission prompts and cannot reply
        // yet.
        Res join = send("join", JOIN + "'TRTC'}");
        answer(BT, 0);
        // After the Bluetooth answer the join is still pending, not rejected; the microphone is
        // asked next.
        assertNull(join.error);
        answer(MIC, 0);
        assertNotNull(await(join).data);
        // The string appId from the payload reaches TRTC as the integer sdkAppId.
        assertEquals(1400000001, TRTCCloud.sharedInstance(activity).enteredParams.sdkAppId);
        assertEquals("connected", snap().getString("status"));
        assertVoiceServiceStarted();
    }

    @Test
    public void agoraJoinResolvesWithConnectedSnapshot() throws Exception {
        // join resolves with a snapshot already in the connected state.
        assertEquals("connected", join("agora").data.getString("status"));
        RtcEngine engine = RtcEngine.current();
        assertEquals("1400000001", engine.config.mAppId);
        // The string uid "1001" is handed to the engine as an integer.
        assertEquals(1001, engine.localUid);
        assertTrue(engine.inChannel);
        assertVoiceServiceStarted();
    }

    @Test
    public void joinRejectedWhenMicrophoneDenied() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BT);
        Res join = send("join", JOIN + "'agora'}");
        answer(MIC, -1);
        // A denied microphone rejects the join with a message, creates no engine and starts no
        // voice service.
        assertEquals("需要麦克风权限才能加入语音", join.error);
        assertNull(RtcEngine.current());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void leaveEndsCallAndStopsService() throws Exception {
        join("agora");
        RtcEngine engine = RtcEngine.current();
        // A remote user is added so the snapshot after leave shows that users are cleared.
        engine.eventHandler.onUserJoined(7, 0);
        idle();
        // Drains older stop records, so the next one read comes from this leave.
        while (shadowOf(activity).getNextStoppedService() != null) {
        }
        assertNotNull(run("leave", "{}").data);
        assertFalse(engine.inChannel);
        assertNull(VoiceService.leaveCallback);
        assertEquals(VoiceService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        JSObject s = snap();
        assertEquals("idle", s.getString("status"));
        assertEquals(0, s.getJSONArray("remoteUsers").length());
    }

    @Test
    public void muteAndDeafenReachBothEngines() throws Exception {
        join("agora");
        RtcEngine e = RtcEngine.current();
        // Music is started first so muting can be seen to silence the published mix too.
        run("musicStart", "{data:'AQID',name:'x.mp3',volume:40}");
        run("mute", "{value:true}");
        run("deafen", "{value:true}");
        assertTrue(e.localAudioMuted);
        assertTrue(e.remoteAudioMuted);
        // While muted, the mix is published at volume 0.
        assertEquals(0, e.mixingPublishVolume);
        JSObject s = snap();
        assertTrue(s.getBoolean("muted") && s.getBoolean("deafened"));
        run("mute", "{value:false}");
        assertFalse(e.localAudioMuted);
        // Unmuting restores the mix to the 40 it was started with.
        assertEquals(40, e.mixingPublishVolume);
        assertFalse(snap().getBoolean("muted"));
        // Joining TRTC while on Agora switches engines; the deafen set earlier carries over to the
        // new engine.
        join("TRTC");
        TRTCCloud cloud = TRTCCloud.sharedInstance(activity);
        assertTrue(cloud.remoteAudioMuted);
        run("mute", "{value:true}");
        assertTrue(cloud.localAudioMuted);
        assertTrue(snap().getBoolean("muted"));
    }

    @Test
    public void renewHandsTokenToEngineAndClearsRenewal() throws Exception {
        join("agora");
        // A token expiry warning sets the renewal flag in the snapshot until renew is sent.
        RtcEngine.current().eventHandler.onTokenPrivilegeWillExpire("tok");
        idle();
        assertTrue(snap().getBoolean("renewal"));
        assertNotNull(run("renew", "{token:'tok2'}").data);
        assertEquals("tok2", RtcEngine.current().token);
        assertFalse(snap().getBoolean("renewal"));
    }

    @Test
    public void volumeSetsClampedUserVolume() throws Exception {
        join("agora");
        // An unsigned decimal uid, and a volume capped at 100.
        assertNotNull(run("volume", "{uid:'4294967295',volume:150}").data);
        // The uid is read as an unsigned 32-bit number: 4294967295 is 2^32 - 1, which as a Java
        // int is -1, the key the volume is stored under.
        assertEquals(100, (int) RtcEngine.current().userPlaybackVolumes.get(-1));
    }

    @Test
    public void musicActionsDriveMixing() throws Exception {
        join("agora");
        RtcEngine e = RtcEngine.current();
        // The payload data is written to a file at mixingPath, whose bytes are checked next; with
        // monitor on, playout follows the publish volume.
        assertNotNull(run("musicStart", "{data:'AQID',name:'x.mp3',volume:30,monitor:true}").data);
        File file = new File(e.mixingPath);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(30, e.mixingPublishVolume);
        assertEquals(30, e.mixingPlayoutVolume);
        run("musicPause", "{}");
        assertTrue(e.mixingPaused);
        run("musicResume", "{}");
        assertFalse(e.mixingPaused);
        run("musicVolume", "{volume:70}");
        assertEquals(70, e.mixingPublishVolume);
        // musicVolume carries no monitor flag here, and playout ends at 0 while publishing takes
        // the new 70.
        assertEquals(0, e.mixingPlayoutVolume);
        assertNotNull(run("musicStop", "{}").data);
        // Stopping clears the path and deletes the temporary file.
        assertNull(e.mixingPath);
        assertFalse(file.exists());
    }

    @Test
    public void audioRoutingReportsRouteAndSpeakerNeedsCurrentSession() throws Exception {
        // The only output device is an earpiece, which is why availableRoutes lists just
        // "earpiece".
        shadowOf(activity.getSystemService(AudioManager.class)).setOutputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        join("agora");
        RtcEngine e = RtcEngine.current();
        // The engine reports route code 5, which the routing answer below shows as bluetooth.
        e.eventHandler.onAudioRouteChanged(5);
        idle();
        JSObject r = run("audioRouting", "{}").data;
        assertEquals("bluetooth", r.getString("route"));
        assertEquals("connected", r.getString("status"));
        assertEquals("[\"earpiece\"]", r.getJSONArray("availableRoutes").toString());
        // The session id is returned as a numeric string; a speaker change is accepted only with
        // the current id.
        int id = Integer.parseInt(r.getString("sessionId"));
        assertNotNull(run("speaker", "{value:false,sessionId:'" + id + "'}").data);
        assertFalse(e.speakerphoneEnabled);
        // One less than the current id counts as an older session: the change is refused and the
        // speaker stays off.
        assertEquals("语音连接已改变，请重新选择输出", run("speaker", "{value:true,sessionId:'" + (id - 1) + "'}").error);
        assertFalse(e.speakerphoneEnabled);
    }

    @Test
    public void noiseAcceptsOnlyStandard() throws Exception {
        assertNotNull(run("noise", "{mode:'standard'}").data);
        // Only the standard noise mode is accepted; any other mode is rejected with a message.
        assertEquals("降噪由 Android 语音引擎管理，不支持切换此模式", run("noise", "{mode:'ai'}").error);
    }

    @Test
    public void infoAnswersWatchSdkAndModel() throws Exception {
        JSObject r = run("info", "{}").data;
        assertTrue(r.getBoolean("watch"));
        // The info answer reports a watch, SDK level 35 and the device model.
        assertEquals(35, r.getInt("sdk"));
        assertEquals(android.os.Build.MODEL, r.getString("model"));
    }

    @Test
    public void unknownActionRejected() throws Exception {
        // Unknown actions are rejected with a message that names the action.
        assertEquals("移动端操作尚未连接：dance", run("dance", "{}").error);
    }

    @Test
    public void trtcEventsShowInSnapshot() throws Exception {
        join("TRTC");
        TRTCCloudListener l = TRTCCloud.sharedInstance(activity).getListener();
        l.onRemoteUserEnterRoom("alice");
        l.onRemoteUserEnterRoom("bob");
        ArrayList<TRTCVolumeInfo> volumes = new ArrayList<>();
        // The empty uid is the local user; the local user and alice at 6 count as speaking and bob
        // at 5 does not, as the asserts below show.
        for (String uid : new String[] {"", "alice", "bob"}) {
            TRTCVolumeInfo info = new TRTCVolumeInfo();
            info.userId = uid;
            info.volume = uid.equals("bob") ? 5 : 6;
            volumes.add(info);
        }
        l.onUserVoiceVolume(volumes, 6);
        // bob's audio turning unavailable shows up as m true and hm false on his entry.
        l.onUserAudioAvailable("bob", false);
        // Route 1 is reported as earpiece by the routing answer below.
        l.onAudioRouteChanged(1, 0);
        // A lost connection moves the status to reconnecting until recovery.
        l.onConnectionLost();
        idle();
        JSObject s = snap();
        assertEquals("reconnecting", s.getString("status"));
        assertTrue(s.getBoolean("localSpeaking"));
        assertTrue(user(s, "alice").getBoolean("speaking"));
        JSONObject bob = user(s, "bob");
        assertFalse(bob.getBoolean("speaking"));
        assertTrue(bob.getBoolean("m") && !bob.getBoolean("hm"));
        assertEquals("earpiece", run("audioRouting", "{}").data.getString("route"));
        l.onConnectionRecovery();
        l.onRemoteUserLeaveRoom("alice", 0);
        idle();
        s = snap();
        assertEquals("connected", s.getString("status"));
        // After alice leaves only bob remains in the list of remote voice uids.
        assertEquals("[\"bob\"]", s.getJSONArray("voiceRemoteUids").toString());
        // An error moves the status to failed and keeps the SDK's message as the error text.
        l.onError(-1301, "mic gone", null);
        idle();
        s = snap();
        assertEquals("failed", s.getString("status"));
        assertEquals("mic gone", s.getString("error"));
        // Exiting the room returns the status to idle and empties the remote users.
        l.onExitRoom(1);
        idle();
        s = snap();
        assertEquals("idle", s.getString("status"));
        assertEquals(0, s.getJSONArray("remoteUsers").length());
    }

    @Test
    public void agoraEventsShowInSnapshotAndPage() throws Exception {
        join("agora");
        IRtcEngineEventHandler h = RtcEngine.current().eventHandler;
        h.onJoinChannelSuccess("r1", 1001, 0);
        h.onUserJoined(7, 0);
        h.onUserJoined(8, 0);
        h.onUserJoined(9, 0);
        // uid 8 muting its audio sets m on its entry.
        h.onUserMuteAudio(8, true);
        AudioVolumeInfo[] volumes = new AudioVolumeInfo[3];
        for (int i = 0; i < 3; i++) {
            volumes[i] = new AudioVolumeInfo();
            volumes[i].uid = new int[] {0, 7, 8}[i];
            // The local uid 0 and uid 7 report 9 and count as speaking; uid 8 reports 8 and does
            // not.
            volumes[i].volume = i < 2 ? 9 : 8;
        }
        h.onAudioVolumeIndication(volumes, 9);
        // A stream message with m and hm flags updates uid 7's entry.
        h.onStreamMessage(7, 1, "{\"m\":true,\"hm\":false}".getBytes(UTF_8));
        // Truncated JSON is ignored and changes nothing.
        h.onStreamMessage(7, 1, "{\"type\":\"oopz-wiggle-direct-v1\"".getBytes(UTF_8));
        // A complete wiggle message is forwarded to the page, with senderUid replaced by the real
        // sender "7" as the assert below shows.
        h.onStreamMessage(7, 1, "{\"version\":1,\"type\":\"oopz-wiggle-direct-v1\",\"senderUid\":\"x\"}".getBytes(UTF_8));
        // uid 9 goes offline, so only 7 and 8 remain in the voice uid list.
        h.onUserOffline(9, 0);
        idle();
        JSObject s = snap();
        assertEquals("connected", s.getString("status"));
        assertEquals("", s.getString("error"));
        assertFalse(s.getBoolean("muted") || s.getBoolean("deafened") || s.getBoolean("renewal"));
        assertTrue(s.getBoolean("localSpeaking"));
        assertEquals("[\"7\",\"8\"]", s.getJSONArray("voiceRemoteUids").toString());
        assertEquals("{\"uid\":\"7\",\"audio\":true,\"video\":false,\"speaking\":true,\"m\":true,\"hm\":false}",
            user(s, "7").toString());
        assertFalse(user(s, "8").getBoolean("speaking"));
        assertTrue(user(s, "8").getBoolean("m"));
        assertEquals("window.__OOPZ_NATIVE_WIGGLE__?.receive({\"version\":1,\"type\":\"oopz-wiggle-direct-v1\",\"senderUid\":\"7\"});",
            shadowOf(MobilePlugin.currentWeb).getLastEvaluatedJavascript());
        // An Agora error code moves the status to error with a message that includes the code.
        h.onError(17);
        idle();
        s = snap();
        assertEquals("error", s.getString("status"));
        assertEquals("Agora SDK 错误 17", s.getString("error"));
    }

    @Test
    public void agoraUidsAreKeyedAsUnsignedDecimals() throws Exception {
        join("agora");
        IRtcEngineEventHandler h = RtcEngine.current().eventHandler;
        h.onUserJoined(-1, 0);
        // registerUserAccount yields an int uid for the account, and the snapshot keys that user
        // by the account name carol.
        h.onUserJoined(RtcEngine.registerUserAccount("carol"), 0);
        h.onStreamMessage(-1, 1, "{\"hm\":true}".getBytes(UTF_8));
        idle();
        JSObject s = snap();
        // -1 is keyed as 4294967295, its unsigned value, next to the account-named user.
        assertEquals("[\"4294967295\",\"carol\"]", s.getJSONArray("voiceRemoteUids").toString());
        assertFalse(user(s, "carol").getBoolean("m"));
        assertTrue(user(s, "4294967295").getBoolean("hm"));
        // Going offline and rejoining resets the user's hm flag to false.
        h.onUserOffline(-1, 0);
        h.onUserJoined(-1, 0);
        idle();
        assertFalse(user(snap(), "4294967295").getBoolean("hm"));
    }

    @Test
    public void eventsOfOlderSessionsAreDropped() throws Exception {
        join("agora");
        // The handler of the first session is kept to send events after that session has ended.
        IRtcEngineEventHandler old = RtcEngine.current().eventHandler;
        run("leave", "{}");
        // Events from a handler whose session has left must not change status, error, users or
        // route.
        old.onUserJoined(5, 0);
        old.onError(3);
        old.onAudioRouteChanged(3);
        idle();
        JSObject s = snap();
        assertEquals("idle", s.getString("status"));
        assertEquals("", s.getString("error"));
        assertEquals(0, s.getJSONArray("remoteUsers").length());
        assertEquals("unknown", run("audioRouting", "{}").data.getString("route"));
        join("agora");
        MobilePlugin plugin = activity.plugin;
        Res pending = new Res();
        // A pending join is set by hand to test the join timeout task.
        plugin.pendingJoin = new Invoke(new JSObject(), pending);
        // A task tagged with an older generation does nothing to the pending join.
        new MobilePluginTask(plugin.generation - 1, 0, plugin).run();
        assertNull(pending.error);
        // A task with the current generation rejects the pending join as timed out and tears the
        // engine down.
        new MobilePluginTask(plugin.generation, 0, plugin).run();
        assertEquals("加入语音超时", pending.error);
        assertNull(RtcEngine.current());

        TrtcVoice voice = new TrtcVoice(activity, false, false);
        JSObject payload = new JSObject(JOIN + "'TRTC'}");
        Res first = new Res();
        voice.join(new Invoke(new JSObject(), first), payload);
        // The listener of the first TRTC join is kept; after leave and a second join, its events
        // must be ignored.
        TRTCCloudListener stale = TRTCCloud.sharedInstance(activity).getListener();
        voice.leave();
        Res second = new Res();
        voice.join(new Invoke(new JSObject(), second), payload);
        assertNotNull(await(second).data);
        stale.onRemoteUserEnterRoom("ghost");
        stale.onError(1, "old", null);
        stale.onExitRoom(0);
        idle();
        s = voice.snapshot();
        assertEquals("connected", s.getString("status"));
        assertEquals("", s.getString("error"));
        assertEquals(0, s.getJSONArray("remoteUsers").length());
        voice.leave();
    }

    @Test
    public void musicRefusedWhileDisconnectedOrUnsupported() throws Exception {
        // Music cannot start before joining, while stopping music succeeds even when idle.
        assertEquals("请先加入语音频道", run("musicStart", "{data:'AQID',name:'x.mp3'}").error);
        assertNotNull(run("musicStop", "{}").data);
        join("agora");
        // An unsupported file extension is rejected before any mixing file is set.
        assertEquals("音频格式暂不支持", run("musicStart", "{data:'AQID',name:'x.exe'}").error);
        assertNull(RtcEngine.current().mixingPath);
    }

    /**
     * Returns the RuntimeException the action throws, or fails the test when nothing is thrown.
     */
    private static RuntimeException thrown(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("nothing thrown");
    }

    @Test
    public void applyWithRollbackRollsBackUnmuteAndLeavesOnFailedMute() {
        List<Object> log = new ArrayList<>();
        Function1<Boolean, Unit> record = v -> {
            log.add(v);
            return Unit.INSTANCE;
        };
        RuntimeException boom = new IllegalStateException("boom");
        Function1<Boolean, Unit> failOff = v -> {
            if (!v) {
                throw boom;
            }
            return Unit.INSTANCE;
        };
        Function1<Boolean, Unit> fail = v -> {
            throw new IllegalStateException("again");
        };
        Function0<Unit> leave = () -> {
            log.add("leave");
            return Unit.INSTANCE;
        };
        // Success: the setter in the list and then the final callback each log true, and leave is
        // not called.
        applyWithRollback(true, false, List.of(record), record, leave, true);
        assertEquals(List.of(true, true), log);
        log.clear();
        // failOff throws on false; rollback applies true through the list, which logs true, and
        // the original exception is rethrown unchanged without leaving.
        assertSame(boom, thrown(() -> applyWithRollback(false, true, List.of(record, failOff), record, leave, false)));
        assertEquals(List.of(false, true), log);
        log.clear();
        // A failed mute skips rollback: the call leaves and throws a new exception whose message
        // adds the mute-failed note and whose cause is the original failure.
        RuntimeException e = thrown(() -> applyWithRollback(true, false, List.of(record, fail), record, leave, true));
        assertEquals("again；静音失败，已退出语音", e.getMessage());
        assertEquals("again", e.getCause().getMessage());
        assertEquals(List.of(true, "leave"), log);
        log.clear();
        // The rollback itself fails here, so its exception is suppressed on the cause, the call
        // leaves, and the message carries the restore-failed note.
        e = thrown(() -> applyWithRollback(false, true, List.of(fail), record, leave, false));
        assertEquals("again；恢复失败，已退出语音", e.getMessage());
        assertEquals(1, e.getCause().getSuppressed().length);
        assertEquals(List.of("leave"), log);
    }

    @Test
    public void mediaStopFailuresCombineInOrder() {
        // Attempts run in order and collect failures; buildFailure returns null when none failed.
        MediaStopAttempts attempts = new MediaStopAttempts();
        attempts.attempt("ok", () -> Unit.INSTANCE);
        assertNull(attempts.buildFailure("退出失败"));
        RuntimeException first = new IllegalStateException("one");
        RuntimeException second = new UnsupportedOperationException();
        attempts.attempt("a", () -> {
            throw first;
        });
        attempts.attempt("b", () -> {
            throw second;
        });
        IllegalStateException failure = attempts.buildFailure("退出失败");
        // The message joins label and message pairs after the prefix; an exception with no message
        // is shown by its simple class name.
        assertEquals("退出失败：a：one；b：UnsupportedOperationException", failure.getMessage());
        assertSame(first, failure.getCause());
        // The first failure becomes the cause and later ones are suppressed.
        assertArrayEquals(new Throwable[] {second}, failure.getSuppressed());
        RuntimeException third = new IllegalArgumentException("three");
        attempts.attempt("c", () -> {
            throw third;
        });
        // Failures keep piling up after a build, so a later build also suppresses the third
        // failure.
        assertArrayEquals(new Throwable[] {second, third}, attempts.buildFailure("x").getSuppressed());
    }
}
