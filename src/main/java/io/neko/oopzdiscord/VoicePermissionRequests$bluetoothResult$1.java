package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

/**
 * Runs after the bluetooth check and completes the captured invoke. It is performed only if that
 * invoke is still the pending one.
 */
final class VoicePermissionRequests$bluetoothResult$1 extends D1.g_2 implements C1.a_2 {
    public final VoicePermissionRequests requests;

    public VoicePermissionRequests$bluetoothResult$1(VoicePermissionRequests voicePermissionRequests, Invoke invoke) {
        super(0);
        this.requests = voicePermissionRequests;
        this.invoke = invoke;
    }

    @Override
    public final Object a() {
        VoicePermissionRequests.completeRequest(this.requests, invoke);
        return u1.d_2.c;
    }

    public final Object invoke;
}
