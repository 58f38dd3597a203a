/*
 * Foreground service that keeps a voice call running. A start without the leave action shows an
 * ongoing notification, reuses or creates a MediaKeepAlive, holds its wake lock, registers it in
 * MediaKeepAlive.activeKeepAlives and resumes the current plugin WebView; onDestroy undoes the
 * registration and the lock. The notification's leave action and removal of the task both run the
 * shared static leaveCallback and then stop the service.
 */
package io.neko.oopzdiscord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class VoiceService extends Service {
    /**
     * Static, so the leave action and task removal can reach it without a service reference; null
     * means there is nothing to run.
     */
    public static Function0<Unit> leaveCallback;

    public MediaKeepAlive keepAlive;

    public static final class Companion {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onDestroy() {
        MediaKeepAlive current = keepAlive;
        if (current != null) {
            MediaKeepAlive.activeKeepAlives.remove(current);
            PowerManager.WakeLock wakeLock = current.wakeLock;
            // Released only when held, since releasing an unheld wake lock throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        keepAlive = null;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Matches the leave PendingIntent built below; START_NOT_STICKY keeps the system from
        // restarting the service after it stops.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "leave")) {
            Function0<Unit> callback = leaveCallback;
            if (callback != null) {
                callback.invoke();
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(VoiceNotifications.createVoiceChannel());
        }
        // Distinct request codes 0 and 1 keep the two PendingIntents apart.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent leaveIntent = PendingIntent.getService(this, 1,
            new Intent(this, VoiceService.class).setAction("leave"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = VoiceNotifications.createVoiceBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Repeated starts reuse id 73, replacing the same notification.
        startForeground(73, builder
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Oopz NEXT 语音通话")
                .setContentText("正在使用麦克风，点按返回通话")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "退出语音", leaveIntent).build())
                .build());
        if (this.keepAlive == null) {
            this.keepAlive = new MediaKeepAlive(this);
        }
        MediaKeepAlive current = this.keepAlive;
        if (current != null) {
            PowerManager.WakeLock wakeLock = current.wakeLock;
            // Acquiring only when not held means repeated start commands do not stack
            // acquisitions, which matches the single release in onDestroy.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            MediaKeepAlive.activeKeepAlives.add(current);
            WebView view = MobilePlugin.currentWeb;
            if (view != null) {
                view.onResume();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        Function0<Unit> callback = leaveCallback;
        if (callback != null) {
            callback.invoke();
        }
        stopSelf();
    }
}
