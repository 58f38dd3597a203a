/*
 * Zero-argument callback run once the Bluetooth permission step finishes; it hands the saved
 * invoke to completeRequest, which asks for the microphone if still missing or otherwise runs the
 * request only if it is still pending.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class VoicePermissionRequests$bluetoothResult$1 extends Lambda implements Function0 {
    public final VoicePermissionRequests requests;

    public VoicePermissionRequests$bluetoothResult$1(VoicePermissionRequests voicePermissionRequests, Invoke invoke) {
        super(0);
        this.requests = voicePermissionRequests;
        this.invoke = invoke;
    }

    @Override
    public final Object invoke() {
        VoicePermissionRequests.completeRequest(this.requests, invoke);
        return Unit.INSTANCE;
    }

    public final Object invoke;
}
