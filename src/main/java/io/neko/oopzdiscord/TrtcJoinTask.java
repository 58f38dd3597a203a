/*
 * Applies the result of a TRTC room join to TrtcVoice if its sessionId still equals the captured
 * generation. A positive result marks the session connected and resolves the pending invoke, which
 * is then cleared; zero or below fails the session with a message containing the code.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

public final class TrtcJoinTask implements Runnable {
    public final int generation;
    public final TrtcVoice voice;
    public final long errorCode;

    public TrtcJoinTask(int i, TrtcVoice trtcVoice, long j) {
        this.generation = i;
        this.voice = trtcVoice;
        this.errorCode = j;
    }

    @Override
    public final void run() {
        TrtcVoice trtcVoice = this.voice;
        if (this.generation == trtcVoice.sessionId) {
            // A positive result means the room was joined
            if (this.errorCode > 0) {
                trtcVoice.status = "connected";
                Invoke invoke = trtcVoice.invoke;
                if (invoke != null) {
                    invoke.resolve();
                }
                trtcVoice.invoke = null;
                return;
            }
            // Zero counts as failure too; code -1 gives the fixed prefix followed by "-1".
            trtcVoice.fail("TRTC 加入失败 " + this.errorCode, true);
        }
    }
}
