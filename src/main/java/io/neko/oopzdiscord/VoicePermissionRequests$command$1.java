package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Entry point for a voice command. If Bluetooth must be asked for, the request goes straight to
 * requestBluetooth. Otherwise completeRequest decides, which asks for the microphone without it.
 */
final class VoicePermissionRequests$command$1 extends Lambda implements Function0 {
    public final VoicePermissionRequests requests;

    public VoicePermissionRequests$command$1(VoicePermissionRequests voicePermissionRequests, Invoke invoke) {
        super(0);
        this.requests = voicePermissionRequests;
        this.invoke = invoke;
    }

    @Override
    public final Object invoke() {
        VoicePermissionRequests voicePermissionRequests = this.requests;
        boolean shouldRequestBluetooth = (Boolean) voicePermissionRequests.shouldRequestBluetooth.invoke();
        Object obj = this.invoke;
        if (shouldRequestBluetooth) {
            voicePermissionRequests.requestBluetooth.invoke(obj);
        } else {
            VoicePermissionRequests.completeRequest(voicePermissionRequests, obj);
        }
        return Unit.INSTANCE;
    }

    public final Object invoke;
}
