// Stand-in for the TRTC SDK class com.tencent.trtc.TRTCCloudListener, used because the real SDK can't run here.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Receives TRTCCloud events. Every callback does nothing unless overridden.
 */
public abstract class TRTCCloudListener {
    /**
     * A positive result is the time the join took in milliseconds. A negative result is an error
     * code.
     */
    public void onEnterRoom(long result) {
    }

    public void onExitRoom(int reason) {
    }

    public void onError(int code, String message, Bundle extraInfo) {
    }

    public void onAudioRouteChanged(int newRoute, int oldRoute) {
    }

    public void onConnectionLost() {
    }

    public void onConnectionRecovery() {
    }

    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }
}
