package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

/**
 * Tracks one pending save; finish and isSavePending act only on the current one.
 */
public final class DownloadSaveRequests<Request> {
    public Pending<Request> pending;

    public static final class Pending<Request> {
        public boolean saving;
        public boolean delivered;
        public final Object invoke;
        public final Object scope;
        public final String fileName;
        public boolean open = true;

        public Pending(Invoke request, Object scope, String fileName, String text) {
            D1.f_2.e("request", request);
            D1.f_2.e("scope", scope);
            this.invoke = request;
            this.scope = scope;
            this.fileName = fileName;
        }
    }

    /**
     * A pending that is no longer current is ignored. The invoke is rejected at most once, and
     * only while the save is open and undelivered.
     */
    public final synchronized void finish(Pending<Request> pending, String str) {
        if (this.pending != pending) {
            return;
        }
        this.pending = null;
        if (pending.open && !pending.delivered) {
            pending.delivered = true;
            MobilePlugin$downloads$3.rejectWithMessage.c(pending.invoke, str);
        }
    }

    public final synchronized boolean isSavePending(Pending<Request> pending) {
        return this.pending == pending && pending.open && !pending.delivered;
    }
}
