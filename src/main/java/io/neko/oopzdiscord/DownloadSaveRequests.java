package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

import kotlin.jvm.internal.Intrinsics;

/**
 * Tracks one pending save; finish and isCurrent act only on the current one.
 */
public final class DownloadSaveRequests<Request> {
    public Pending<Request> pending;

    public static final class Pending<Request> {
        public boolean saving;
        public boolean settled;
        public final Request request;
        public final Object scope;
        public final String path;
        public boolean active = true;

        public Pending(Request request, Object scope, String path, String text) {
            Intrinsics.checkNotNullParameter(request, "request");
            Intrinsics.checkNotNullParameter(scope, "scope");
            this.request = request;
            this.scope = scope;
            this.path = path;
        }
    }

    /**
     * A pending that is no longer current is ignored. The invoke is rejected at most once, and
     * only while the save is active and unsettled.
     */
    public final synchronized void finish(Pending<Request> pending, String str) {
        if (this.pending != pending) {
            return;
        }
        this.pending = null;
        if (pending.active && !pending.settled) {
            pending.settled = true;
            ((Invoke) pending.request).reject(str);
        }
    }

    public final synchronized boolean isCurrent(Pending<Request> pending) {
        return this.pending == pending && pending.active && !pending.settled;
    }
}
