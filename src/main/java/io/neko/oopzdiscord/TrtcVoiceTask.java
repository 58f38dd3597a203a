/*
 * Applies a TRTC session event to TrtcVoice, ignored once sessionId no longer equals the captured
 * generation. Kind 0 is a join timeout and fails the session only while an invoke is still
 * pending, so a join that already resolved is left alone. Kind 1 sets status to connected and any
 * other kind to reconnecting.
 */
package io.neko.oopzdiscord;

public final class TrtcVoiceTask implements Runnable {
    public final int kind;
    public final int generation;
    public final TrtcVoice voice;

    public TrtcVoiceTask(int i, TrtcVoice trtcVoice, int i2) {
        this.kind = i2;
        this.generation = i;
        this.voice = trtcVoice;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TrtcVoice trtcVoice = this.voice;
                if (this.generation != trtcVoice.sessionId || trtcVoice.invoke == null) {
                    return;
                }
                trtcVoice.fail("TRTC 加入超时", true);
                return;
            case 1:
                TrtcVoice trtcVoice2 = this.voice;
                if (this.generation == trtcVoice2.sessionId) {
                    trtcVoice2.status = "connected";
                    return;
                }
                return;
            default:
                TrtcVoice trtcVoice3 = this.voice;
                if (this.generation == trtcVoice3.sessionId) {
                    trtcVoice3.status = "reconnecting";
                    return;
                }
                return;
        }
    }
}
