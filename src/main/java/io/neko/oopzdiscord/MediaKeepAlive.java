/*
 * Holds a partial wake lock for media, created from a VoiceService; activeKeepAlives is a static
 * set that MainActivity checks on pause.
 */
package io.neko.oopzdiscord;

import android.os.PowerManager;

import java.util.LinkedHashSet;

public final class MediaKeepAlive {
    public static final LinkedHashSet activeKeepAlives = new LinkedHashSet();
    public final PowerManager.WakeLock wakeLock;

    public static final class Companion {
    }

    public MediaKeepAlive(VoiceService voiceService) {
        PowerManager.WakeLock newWakeLock = voiceService.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OopzNEXT:media");
        // The lock is not reference-counted, so one release frees it however many times it was
        // acquired.
        newWakeLock.setReferenceCounted(false);
        this.wakeLock = newWakeLock;
    }
}
