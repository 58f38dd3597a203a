/*
 * Applies a remote user's arrival in or departure from the TRTC room to the session's per-user
 * maps, ignoring tasks left over from an earlier session.
 */
package io.neko.oopzdiscord;

/**
 * A remote user entering (1) or leaving (0) the TRTC room, for the session it was posted in.
 */
public final class RemoteUserTask implements Runnable {
    public final int generation;
    public final TrtcVoice voice;
    public final String userId;
    public final int entered;

    public RemoteUserTask(int generation, TrtcVoice trtcVoice, String userId, int entered) {
        this.generation = generation;
        this.voice = trtcVoice;
        this.userId = userId;
        this.entered = entered;
    }

    @Override
    public final void run() {
        TrtcVoice trtcVoice = this.voice;
        if (this.generation != trtcVoice.sessionId) {
            return;
        }
        // Any value other than 1 counts as leaving.
        if (this.entered == 1) {
            // A newcomer starts out not speaking until a volume report says otherwise.
            trtcVoice.remoteSpeakingUsers.put(this.userId, Boolean.FALSE);
        } else {
            // Leaving drops the user from both maps, so later snapshots no longer list them.
            trtcVoice.remoteSpeakingUsers.remove(this.userId);
            trtcVoice.remoteAudioState.remove(this.userId);
        }
    }
}
