package io.neko.oopzdiscord;

import com.tencent.trtc.TRTCCloudDef;

/**
 * Kind 0 applies TRTC's exit from the room and kind 1 its new audio route. Both act only for the
 * session they were posted in.
 */
public final class RouteOrExitTask implements Runnable {
    public final int kind;
    public final int generation;
    public final TrtcVoice voice;
    public final int value;

    public RouteOrExitTask(int generation, TrtcVoice trtcVoice, int reason) {
        this.kind = 0;
        this.generation = generation;
        this.voice = trtcVoice;
        this.value = reason;
    }

    public RouteOrExitTask(TrtcVoice trtcVoice, int generation, int route) {
        this.kind = 1;
        this.generation = generation;
        this.voice = trtcVoice;
        this.value = route;
    }

    @Override
    public final void run() {
        TrtcVoice trtcVoice = this.voice;
        switch (this.kind) {
            case 0:
                // leave() moves the session on first, so only an exit that the room itself caused
                // gets here.
                if (this.generation == trtcVoice.sessionId) {
                    trtcVoice.status = "idle";
                    trtcVoice.remoteSpeakingUsers.clear();
                    trtcVoice.remoteAudioState.states.clear();
                    trtcVoice.localSpeaking = false;
                }
                return;
            default:
                // Like MobileAudioTask kind 0, the generation is handed to setRoute.
                String route = this.value == TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER ? "speaker"
                    : this.value == TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE ? "earpiece" : "unknown";
                trtcVoice.audioRouteState.setRoute(this.generation, route);
                return;
        }
    }
}
