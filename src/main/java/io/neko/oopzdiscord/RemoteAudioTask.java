/*
 * Records a remote uid's muted flag in the plugin's RemoteAudioState while the captured generation
 * still equals plugin.generation, keying it by the uid as an unsigned decimal string, e.g. uid -2
 * becomes "4294967294".
 */
package io.neko.oopzdiscord;

public final class RemoteAudioTask implements Runnable {
    public final int generation;
    public final MobilePlugin plugin;
    public final int uid;
    public final boolean muted;

    public RemoteAudioTask(int i, MobilePlugin mobilePlugin, int i2, boolean z) {
        this.generation = i;
        this.plugin = mobilePlugin;
        this.uid = i2;
        this.muted = z;
    }

    @Override
    public final void run() {
        MobilePlugin mobilePlugin = this.plugin;
        if (this.generation == mobilePlugin.generation) {
            mobilePlugin.remoteAudio.update(Long.toString(this.uid & 4294967295L, 10), this.muted);
        }
    }
}
