package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.neko.oopzdiscord.VoiceNotifications;

/**
 * Notification and service helpers for API 26 and above.
 */
public final class NotificationSupport {
    public static void startForegroundServiceCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel voiceChannel() {
        return VoiceNotifications.createVoiceChannel();
    }

    // The channel that builder posts to, or null before it is created.
    public static NotificationChannel existingChannel(NotificationManager manager) {
        return manager.getNotificationChannel(voiceChannel().getId());
    }

    public static Notification.Builder builder(Context context) {
        return VoiceNotifications.createVoiceBuilder(context);
    }
}
