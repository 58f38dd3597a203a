package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

/**
 * Entry point for a voice command. If permission is granted, the request goes straight to
 * grantRequest. Otherwise completeRequest decides, which denies it without bluetooth readiness.
 */
final class VoicePermissionRequests$command$1 extends D1.g_2 implements C1.a_2 {
    public final VoicePermissionRequests requests;

    public VoicePermissionRequests$command$1(VoicePermissionRequests voicePermissionRequests, Invoke invoke) {
        super(0);
        this.requests = voicePermissionRequests;
        this.invoke = invoke;
    }

    @Override
    public final Object a() {
        VoicePermissionRequests voicePermissionRequests = this.requests;
        boolean granted = (Boolean) voicePermissionRequests.isPermissionGranted.a();
        Object obj = this.invoke;
        if (granted) {
            voicePermissionRequests.grantRequest.d(obj);
        } else {
            VoicePermissionRequests.completeRequest(voicePermissionRequests, obj);
        }
        return u1.d_2.c;
    }

    public final Object invoke;
}
