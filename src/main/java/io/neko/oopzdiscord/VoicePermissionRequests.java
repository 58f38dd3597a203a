package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

public final class VoicePermissionRequests<Request> {
    public final C1.a_2 isPermissionGranted;
    public final C1.a_2 isBluetoothReady;
    public final C1.l_2 grantRequest;
    public final C1.l_2 denyRequest;
    public final C1.l_2 performRequest;
    public Invoke pendingInvoke;

    public VoicePermissionRequests(C1.a_2 isPermissionGranted, C1.a_2 isBluetoothReady,
                            C1.l_2 grantRequest,
                            C1.l_2 denyRequest,
                            C1.l_2 performRequest) {
        this.isPermissionGranted = isPermissionGranted;
        this.isBluetoothReady = isBluetoothReady;
        this.grantRequest = grantRequest;
        this.denyRequest = denyRequest;
        this.performRequest = performRequest;
    }

    /**
     * When bluetooth is not ready, the request is denied. When it is ready, the request runs only
     * if it is the same object as pendingInvoke. pending is cleared first so it runs at most once,
     * and other requests are dropped silently. Errors from performRequest go to rejectWithError
     * instead of being thrown.
     */
    public static final void completeRequest(VoicePermissionRequests requests, Object request) {
        if (((Boolean) requests.isBluetoothReady.a()).booleanValue()) {
            if (requests.pendingInvoke == request) {
                requests.pendingInvoke = null;
                try {
                    requests.performRequest.d(request);
                    return;
                } catch (Exception e) {
                    MobilePlugin$voiceRequests$6.rejectWithError.c(request, e);
                    return;
                }
            }
            return;
        }
        requests.denyRequest.d(request);
    }
}
