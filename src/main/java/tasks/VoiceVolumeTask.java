/*
 * Turns one TRTC volume report into speaking flags for the session it was posted in. The local
 * user's flag is set from its entry, and each remote user in the report gets their flag in the
 * session's map.
 */
package tasks;

import com.tencent.trtc.TRTCCloudDef;

import io.neko.oopzdiscord.TrtcVoice;

import java.util.ArrayList;

/**
 * Applies a TRTC volume report: a volume above the threshold counts as speaking. TRTC lists the
 * local user with an empty user id.
 */
public final class VoiceVolumeTask implements Runnable {
    public final int generation;
    public final TrtcVoice voice;
    public final ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes;
    public final int threshold;

    public VoiceVolumeTask(int generation, TrtcVoice trtcVoice, ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes, int threshold) {
        this.generation = generation;
        this.voice = trtcVoice;
        this.volumes = volumes;
        this.threshold = threshold;
    }

    @Override
    public final void run() {
        TrtcVoice trtcVoice = this.voice;
        // A report from an older session, or one without a list, changes nothing.
        if (this.generation != trtcVoice.sessionId || this.volumes == null) {
            return;
        }
        for (TRTCCloudDef.TRTCVolumeInfo info : this.volumes) {
            // The comparison is strict: with a threshold of 10, a volume of 10 is silent and 11 is
            // speaking.
            boolean speaking = info.volume > this.threshold;
            // A null id is treated the same as an empty one and counts as the local user.
            if (info.userId == null || info.userId.isEmpty()) {
                trtcVoice.localSpeaking = speaking;
            } else {
                // Remote users are added even if no enter task came first, since put creates the
                // entry.
                trtcVoice.remoteSpeakingUsers.put(info.userId, speaking);
            }
        }
    }
}
