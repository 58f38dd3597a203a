/*
 * Applies a plugin session event chosen by kind. Kind 0 hands a join timeout to
 * MobilePlugin.onJoinTimeout with the captured generation; kind 2 marks the session connected and
 * resolves the pending join call; kind 1 and any other value set the renewal flag. Except kind 0,
 * each acts only while the captured generation equals plugin.generation.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

public final class MobilePluginTask implements Runnable {
    public final int kind;
    public final int generation;
    public final MobilePlugin plugin;

    public MobilePluginTask(int i, int i2, MobilePlugin mobilePlugin) {
        this.kind = i2;
        this.generation = i;
        this.plugin = mobilePlugin;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // No generation check here; onJoinTimeout receives the generation to compare
                // itself.
                MobilePlugin.onJoinTimeout(this.generation, this.plugin);
                return;
            case 1:
                MobilePlugin mobilePlugin = this.plugin;
                if (this.generation == mobilePlugin.generation) {
                    mobilePlugin.renewal = true;
                    return;
                }
                return;
            case 2:
                MobilePlugin mobilePlugin2 = this.plugin;
                if (this.generation == mobilePlugin2.generation) {
                    mobilePlugin2.status = "connected";
                    Invoke invoke2 = mobilePlugin2.pendingJoin;
                    if (invoke2 != null) {
                        invoke2.resolve();
                    }
                    // Clearing after resolving means the error path in MobileAudioTask, which
                    // tests pendingJoin for null, no longer rejects this Invoke.
                    mobilePlugin2.pendingJoin = null;
                    return;
                }
                return;
            default:
                MobilePlugin mobilePlugin3 = this.plugin;
                if (this.generation == mobilePlugin3.generation) {
                    mobilePlugin3.renewal = true;
                    return;
                }
                return;
        }
    }
}
