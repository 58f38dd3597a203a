// Stand-in for the TRTC SDK class com.tencent.trtc.TRTCCloud, used because the real SDK can't run here.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.audio.TXAudioEffectManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide engine. Room results are reported to the listener from a separate thread, and
 * the other calls only remember what they were given in the public fields.
 */
public class TRTCCloud {
    /**
     * The onEnterRoom result for params that cannot join: sdkAppId not positive, or an empty
     * userId, userSig or strRoomId.
     */
    private static final int ERR_ENTER_ROOM_PARAM_INVALID = -3316;

    private static TRTCCloud sharedInstance;

    public final Context context;
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private volatile TRTCCloudListener listener;

    public TRTCCloudDef.TRTCParams enteredParams;
    public int appScene;
    public boolean inRoom;
    public boolean localAudioStarted;
    public int audioQuality;
    public boolean localAudioMuted;
    public boolean remoteAudioMuted;
    public int audioRoute;
    public int volumeEvaluationInterval;
    public boolean volumeEvaluationVad;
    public final Map<String, Integer> remoteAudioVolumes = new HashMap<String, Integer>();

    private TRTCCloud(Context context) {
        this.context = context;
    }

    /**
     * Creates the engine on the first call and returns the same one until it is destroyed.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new TRTCCloud(context);
        }
        return sharedInstance;
    }

    /**
     * Drops the shared engine. It reports nothing afterwards, and the next sharedInstance call
     * creates a new one.
     */
    public static synchronized void destroySharedInstance() {
        if (sharedInstance != null) {
            sharedInstance.listener = null;
            sharedInstance = null;
        }
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TRTCCloudListener getListener() {
        return listener;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return audioEffectManager;
    }

    /**
     * Reports onEnterRoom from another thread: the elapsed milliseconds (at least 1) for usable
     * params, ERR_ENTER_ROOM_PARAM_INVALID otherwise.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long started = System.currentTimeMillis();
        final boolean usable = params != null && params.sdkAppId > 0 && !isEmpty(params.userId)
            && !isEmpty(params.userSig) && !isEmpty(params.strRoomId);
        synchronized (this) {
            enteredParams = params;
            appScene = scene;
            inRoom = usable;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TRTCCloudListener current = listener;
                if (current == null) {
                    return;
                }
                if (usable) {
                    current.onEnterRoom(Math.max(1L, System.currentTimeMillis() - started));
                } else {
                    current.onEnterRoom(ERR_ENTER_ROOM_PARAM_INVALID);
                }
            }
        }).start();
    }

    /**
     * Leaves the room and reports onExitRoom(0) from another thread.
     */
    public void exitRoom() {
        synchronized (this) {
            inRoom = false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TRTCCloudListener current = listener;
                if (current != null) {
                    current.onExitRoom(0);
                }
            }
        }).start();
    }

    public synchronized void startLocalAudio(int quality) {
        localAudioStarted = true;
        audioQuality = quality;
    }

    public synchronized void stopLocalAudio() {
        localAudioStarted = false;
    }

    public synchronized void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public synchronized void muteAllRemoteAudio(boolean mute) {
        remoteAudioMuted = mute;
    }

    public synchronized void setAudioRoute(int route) {
        audioRoute = route;
    }

    public synchronized void enableAudioVolumeEvaluation(int intervalMs, boolean enableVad) {
        volumeEvaluationInterval = intervalMs;
        volumeEvaluationVad = enableVad;
    }

    public synchronized void setRemoteAudioVolume(String userId, int volume) {
        remoteAudioVolumes.put(userId, volume);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
