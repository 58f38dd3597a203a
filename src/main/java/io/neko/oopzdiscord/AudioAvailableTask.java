/*
 * Applies a remote user's audio-availability change to the voice session it was posted for,
 * recording unavailable audio as a muted microphone in the remote audio state.
 */
package io.neko.oopzdiscord;

/**
 * A remote user's audio becoming available or not: unavailable audio counts as muted.
 */
public final class AudioAvailableTask implements Runnable {
    public final int generation;
    public final TrtcVoice voice;
    public final String userId;
    public final boolean available;

    public AudioAvailableTask(int generation, TrtcVoice trtcVoice, String userId, boolean available) {
        this.generation = generation;
        this.voice = trtcVoice;
        this.userId = userId;
        this.available = available;
    }

    @Override
    public final void run() {
        TrtcVoice trtcVoice = this.voice;
        // A task from an older session is dropped, so a late callback cannot mark a user muted in
        // a room that has since been left or rejoined.
        if (this.generation == trtcVoice.sessionId) {
            trtcVoice.remoteAudioState.update(this.userId, !this.available);
        }
    }
}
