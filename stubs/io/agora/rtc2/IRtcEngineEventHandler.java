// Stand-in for the Agora SDK class io.agora.rtc2.IRtcEngineEventHandler, used because the real SDK can't run here.
package io.agora.rtc2;

/**
 * Receives RtcEngine events. Every callback does nothing unless overridden.
 */
public abstract class IRtcEngineEventHandler {
    /**
     * One speaker in a volume report. Uid 0 is the local user.
     */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }

    public void onRequestToken() {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onStreamMessage(int uid, int streamId, byte[] data) {
    }

    public void onAudioRouteChanged(int routing) {
    }

    public void onError(int err) {
    }
}
