package io.neko.oopzdiscord;

/**
 * The one system activity (a picker) that may be open at a time, with the callback that takes its
 * result.
 */
public final class SystemActivityRequests<Request> {
    public Pending<Request> pending;

    public static final class Pending<Request> {
        public final Request invoke;
        public final String callbackName;

        public Pending(Request invoke, String callbackName) {
            this.invoke = invoke;
            this.callbackName = callbackName;
        }
    }

    /**
     * Frees the slot, answering true, only for the same pending request and callback.
     */
    public final synchronized boolean complete(Request invoke, String callbackName) {
        Pending<Request> current = this.pending;
        if (current == null || current.invoke != invoke || !current.callbackName.equals(callbackName)) {
            return false;
        }
        this.pending = null;
        return true;
    }
}
