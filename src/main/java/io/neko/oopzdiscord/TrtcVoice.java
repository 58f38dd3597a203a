/*
 * Drives one TRTC audio call for the Tauri plugin and keeps the state that snapshot reports back.
 * join first runs leave, then raises sessionId, installs a listener that posts each SDK callback
 * to the main-thread handler as a task carrying that session number, sets up local audio, enters
 * the room and schedules a 25 s timeout task. leave raises sessionId again, rejects any pending
 * join and tears the engine down step by step before resetting the shared fields. fail records an
 * error, rejects the pending join and can call leave.
 */
package io.neko.oopzdiscord;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tasks.VoiceVolumeTask;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class TrtcVoice {
    public final Activity activity;
    public final Handler mainHandler;
    public final NativeAudioRouteState audioRouteState;

    /**
     * Null whenever no call is set up: join stores the shared instance here, and leave takes it
     * out before any cleanup step runs.
     */
    public TRTCCloud trtcCloud;
    /**
     * Raised by one on every join and every leave, and join calls leave first, so starting from 0
     * a join leaves it at 2.
     */
    public int sessionId;
    /**
     * The pending join call: leave rejects it with a cancel message and fail rejects it with the
     * failure text, each clearing the field first.
     */
    public Invoke invoke;
    public boolean muted;
    public boolean deafened;
    public String status = "idle";
    public String error = "";
    /**
     * Kept between calls; musicStart and musicVolume store the caller's volume, and the publish
     * volume is derived from it.
     */
    public int musicVolume = 50;
    /**
     * Insertion order is kept, so remoteUsers and voiceRemoteUids in snapshot() list users in the
     * order they were added.
     */
    public final LinkedHashMap<String, Boolean> remoteSpeakingUsers = new LinkedHashMap<String, Boolean>();
    public final RemoteAudioState remoteAudioState = new RemoteAudioState();
    public boolean localSpeaking;

    public TrtcVoice(Activity activity, boolean initialMuted, boolean initialDeafened) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        muted = initialMuted;
        deafened = initialDeafened;
        mainHandler = new Handler(Looper.getMainLooper());
        audioRouteState = new NativeAudioRouteState();
    }

    public final void join(Invoke invoke, JSObject payload) throws JSONException {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        // Tears down any earlier call and rejects its pending join; if leave throws, join stops
        // before a new session starts.
        leave();
        final int session = sessionId + 1;
        sessionId = session;
        audioRouteState.updateGeneration(session);
        this.invoke = invoke;
        status = "connecting";
        TRTCCloud cloud = TRTCCloud.sharedInstance(activity.getApplicationContext());
        trtcCloud = cloud;
        cloud.setListener(new TRTCCloudListener() {
            @Override
            public void onEnterRoom(long result) {
                mainHandler.post(new TrtcJoinTask(session, TrtcVoice.this, result));
            }

            @Override
            public void onExitRoom(int reason) {
                mainHandler.post(new RouteOrExitTask(session, TrtcVoice.this, reason));
            }

            @Override
            public void onError(int code, String message, Bundle extraInfo) {
                mainHandler.post(new MobileDispatchTask(session, TrtcVoice.this, message, code));
            }

            @Override
            public void onAudioRouteChanged(int newRoute, int oldRoute) {
                // Same task class as onExitRoom, but with the TrtcVoice and session arguments
                // swapped, which selects the other constructor; the order must stay as written.
                mainHandler.post(new RouteOrExitTask(TrtcVoice.this, session, newRoute));
            }

            @Override
            public void onConnectionLost() {
                // The final argument of TrtcVoiceTask sets the case: 2 for a lost connection, 1
                // for recovery and 0 for the join timeout below.
                mainHandler.post(new TrtcVoiceTask(session, TrtcVoice.this, 2));
            }

            @Override
            public void onConnectionRecovery() {
                mainHandler.post(new TrtcVoiceTask(session, TrtcVoice.this, 1));
            }

            @Override
            public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                mainHandler.post(new VoiceVolumeTask(session, TrtcVoice.this, userVolumes, 5));
            }

            @Override
            public void onRemoteUserEnterRoom(String user) {
                // RemoteUserTask takes 1 for an arriving user and 0 for a leaving one; the leave
                // reason is not passed on.
                mainHandler.post(new RemoteUserTask(session, TrtcVoice.this, user, 1));
            }

            @Override
            public void onRemoteUserLeaveRoom(String user, int reason) {
                mainHandler.post(new RemoteUserTask(session, TrtcVoice.this, user, 0));
            }

            @Override
            public void onUserAudioAvailable(String user, boolean available) {
                mainHandler.post(new AudioAvailableTask(session, TrtcVoice.this, user, available));
            }
        });
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        // getString throws JSONException for a missing key and parseInt throws
        // NumberFormatException for a non-integer appId; by then the listener, invoke and
        // connecting status are set and no timeout is scheduled.
        params.sdkAppId = Integer.parseInt(payload.getString("appId"));
        params.userId = payload.getString("uid");
        params.userSig = payload.getString("token");
        params.strRoomId = payload.getString("roomId");
        params.role = TRTCCloudDef.TRTCRoleAnchor;
        cloud.enableAudioVolumeEvaluation(500, false);
        cloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        // Mute and deafen state from the constructor or an earlier call is applied before
        // enterRoom, so the room is joined with it in place.
        cloud.muteLocalAudio(muted);
        cloud.muteAllRemoteAudio(deafened);
        cloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        cloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Posted 25 000 ms after entering, with case 0 and this join's session number.
        TrtcVoiceTask timeout = new TrtcVoiceTask(session, this, 0);
        mainHandler.postDelayed(timeout, 25_000L);
    }

    public final void leave() {
        int session = sessionId + 1;
        sessionId = session;
        audioRouteState.updateGeneration(session);
        // Fields are cleared before any step runs, so a call back into this object during cleanup
        // finds no engine or pending invoke to act on twice.
        Invoke pendingInvoke = invoke;
        invoke = null;
        TRTCCloud cloud = trtcCloud;
        trtcCloud = null;
        // Steps run under labels in this order: reject, stop music slot 43, stop the microphone,
        // exit the room, drop the listener, destroy the engine; buildFailure then returns an
        // exception or null.
        MediaStopAttempts cleanup = new MediaStopAttempts();
        cleanup.attempt("取消加入", new Function0() {
            @Override
            public final Object invoke() {
                if (pendingInvoke != null) {
                    pendingInvoke.reject("加入已取消");
                }
                return Unit.INSTANCE;
            }
        });
        cleanup.attempt("停止伴奏", new Function0() {
            @Override
            public final Object invoke() {
                if (cloud != null) {
                    TXAudioEffectManager effects = cloud.getAudioEffectManager();
                    if (effects != null) {
                        effects.stopPlayMusic(43);
                    }
                }
                return Unit.INSTANCE;
            }
        });
        cleanup.attempt("停止麦克风", new Function0() {
            @Override
            public final Object invoke() {
                if (cloud != null) {
                    cloud.stopLocalAudio();
                }
                return Unit.INSTANCE;
            }
        });
        cleanup.attempt("退出频道", new Function0() {
            @Override
            public final Object invoke() {
                if (cloud != null) {
                    cloud.exitRoom();
                }
                return Unit.INSTANCE;
            }
        });
        cleanup.attempt("移除回调", new Function0() {
            @Override
            public final Object invoke() {
                if (cloud != null) {
                    cloud.setListener(null);
                }
                return Unit.INSTANCE;
            }
        });
        if (cloud != null) {
            cleanup.attempt("销毁 TRTC 引擎", TrtcCleanup.destroyEngine);
        }
        // State is reset whatever the steps reported, before any failure is thrown; error is left
        // unchanged, so a failure message outlives the leave.
        status = "idle";
        remoteSpeakingUsers.clear();
        remoteAudioState.states.clear();
        localSpeaking = false;
        IllegalStateException failure = cleanup.buildFailure("退出 TRTC 语音失败");
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Does nothing when no engine is set; an unknown action falls through the switch without
     * effect.
     */
    public final void playMusicAction(String action, String source, int volume, boolean audible) {
        Intrinsics.checkNotNullParameter(action, "action");
        TXAudioEffectManager effects = trtcCloud != null ? trtcCloud.getAudioEffectManager() : null;
        if (effects == null) {
            return;
        }
        if (action.equals("musicStart") || action.equals("musicVolume")) {
            musicVolume = volume;
        }
        switch (action) {
            case "musicStart":
                Intrinsics.checkNotNull(source);
                // Slot 43 is the one that every music call here and the stop step in leave use;
                // publish mixes the music into the sent audio.
                TXAudioEffectManager.AudioMusicParam params = new TXAudioEffectManager.AudioMusicParam(43, source);
                params.publish = true;
                params.loopCount = 0;
                if (!effects.startPlayMusic(params)) {
                    throw new IllegalArgumentException("伴奏播放失败");
                }
                // Publish volume drops to 0 while muted so the room does not hear the music, and
                // local playout to 0 when not audible; volume 70, unmuted and not audible gives
                // publish 70 and playout 0.
                effects.setMusicPublishVolume(43, muted ? 0 : musicVolume);
                effects.setMusicPlayoutVolume(43, audible ? volume : 0);
                break;
            case "musicPause":
                effects.pausePlayMusic(43);
                break;
            case "musicResume":
                effects.resumePlayMusic(43);
                break;
            case "musicVolume":
                effects.setMusicPublishVolume(43, muted ? 0 : musicVolume);
                effects.setMusicPlayoutVolume(43, audible ? volume : 0);
                break;
            case "musicStop":
                effects.stopPlayMusic(43);
                break;
        }
    }

    public final JSObject snapshot() throws JSONException {
        JSONArray remoteUsers = new JSONArray();
        for (Map.Entry<String, Boolean> entry : remoteSpeakingUsers.entrySet()) {
            String uid = entry.getKey();
            boolean speaking = entry.getValue();
            // audio true and video false are fixed for every listed user; only speaking varies
            // before applyState gets the entry.
            JSONObject user = new JSONObject().put("uid", uid).put("audio", true).put("video", false).put("speaking", speaking);
            Intrinsics.checkNotNullExpressionValue(user, "put(...)");
            remoteAudioState.applyState(uid, user);
            remoteUsers.put(user);
        }
        // renewal, screenSharing and cameraEnabled are always false, and voiceRemoteUids lists the
        // same uids in the same order as remoteUsers.
        return new JSObject().put("status", status).put("error", error).put("muted", muted).put("deafened", deafened)
            .put("localSpeaking", localSpeaking).put("remoteUsers", remoteUsers)
            .put("voiceRemoteUids", new JSONArray(remoteSpeakingUsers.keySet()))
            .put("renewal", false).put("screenSharing", false).put("cameraEnabled", false);
    }

    // Marks the session as failed, rejects the pending join and optionally leaves the session.
    public final void fail(String message, boolean shouldLeave) {
        error = message;
        status = "failed";
        // invoke is cleared before leave can run, so the join is rejected once with this message
        // rather than again with the cancel text.
        Invoke pendingInvoke = invoke;
        invoke = null;
        MediaStopAttempts cleanup = new MediaStopAttempts();
        cleanup.attempt("回报语音失败", new Function0() {
            @Override
            public final Object invoke() {
                if (pendingInvoke != null) {
                    pendingInvoke.reject(message);
                }
                return Unit.INSTANCE;
            }
        });
        // leave runs as one more labelled attempt, so its failure is reported through the same
        // buildFailure result.
        if (shouldLeave) {
            cleanup.attempt("退出未加入的语音", new Function0() {
                @Override
                public final Object invoke() {
                    leave();
                    return Unit.INSTANCE;
                }
            });
        }
        Throwable thrown = cleanup.buildFailure("TRTC 失败收尾异常");
        if (thrown != null) {
            // leave resets status to idle, so both fields are set again; the cause's message is
            // appended after a full-width semicolon.
            error = message + "；" + thrown.getMessage();
            status = "failed";
            Log.e("OopzVoice", "TRTC failure cleanup failed", thrown);
        }
    }
}
