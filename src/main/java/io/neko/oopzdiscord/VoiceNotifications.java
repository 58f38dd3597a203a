/*
 * Static helpers around platform calls: a low-importance "voice" notification channel and a
 * builder bound to it, a second channel with id "notification_id" and a way to point a builder at
 * it, clipping a rectangle out of a canvas, and starting a foreground service from the
 * screen-capture assistant activity. Every call wrapped here needs API level 26 or later.
 */
package io.neko.oopzdiscord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.tencent.rtmp.video.TXScreenCapture;

public abstract class VoiceNotifications {
    /**
     * The channel id must match the one in createVoiceChannel, or the builder posts to a channel
     * that was never created.
     */
    public static Notification.Builder createVoiceBuilder(Context context) {
        return new Notification.Builder(context, "voice");
    }

    public static NotificationChannel createVoiceChannel() {
        return new NotificationChannel("voice", "语音通话", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Points the builder at the channel made by createNotificationChannel; the two ids must stay
     * the same.
     */
    public static void applyNotificationChannelId(Notification.Builder builder) {
        builder.setChannelId("notification_id");
    }

    /**
     * Removes the rectangle from the clip region, so later drawing on this canvas skips that area.
     */
    public static void clipOut(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static void startScreenCaptureService(TXScreenCapture.TXScreenCaptureAssistantActivity tXScreenCaptureAssistantActivity, Intent intent) {
        tXScreenCaptureAssistantActivity.startForegroundService(intent);
    }

    public static NotificationChannel createNotificationChannel() {
        return new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
    }
}
