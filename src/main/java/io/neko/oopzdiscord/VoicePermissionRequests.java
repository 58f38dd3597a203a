package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class VoicePermissionRequests<Request> {
    public final Function0<Boolean> shouldRequestBluetooth;
    public final Function0<Boolean> hasMicrophonePermission;
    public final Function1<Request, Unit> requestBluetooth;
    public final Function1<Request, Unit> requestMicrophone;
    public final Function1<Request, Unit> performRequest;
    public Request pending;

    public VoicePermissionRequests(Function0<Boolean> shouldRequestBluetooth, Function0<Boolean> hasMicrophonePermission,
                            Function1<Request, Unit> requestBluetooth,
                            Function1<Request, Unit> requestMicrophone,
                            Function1<Request, Unit> performRequest) {
        this.shouldRequestBluetooth = shouldRequestBluetooth;
        this.hasMicrophonePermission = hasMicrophonePermission;
        this.requestBluetooth = requestBluetooth;
        this.requestMicrophone = requestMicrophone;
        this.performRequest = performRequest;
    }

    /**
     * Without the microphone permission, the microphone is requested. With it, the request runs
     * only if it is the same object as pending. pending is cleared first so it runs at most once,
     * and other requests are dropped silently. Errors from performRequest reject the invoke
     * instead of being thrown.
     */
    public static final void completeRequest(VoicePermissionRequests requests, Object request) {
        if (((Boolean) requests.hasMicrophonePermission.invoke()).booleanValue()) {
            if (requests.pending == request) {
                requests.pending = null;
                try {
                    requests.performRequest.invoke(request);
                    return;
                } catch (Exception e) {
                    ((Invoke) request).reject(e.getMessage() != null ? e.getMessage() : "加入失败");
                    return;
                }
            }
            return;
        }
        requests.requestMicrophone.invoke(request);
    }
}
