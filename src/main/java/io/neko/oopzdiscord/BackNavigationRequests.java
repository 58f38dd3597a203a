/*
 * Holds the back-press state that MainActivity keeps: the bound web view, at most one outstanding
 * Request carrying a scope, and a three-value Result.
 */
package io.neko.oopzdiscord;

import kotlin.jvm.internal.Intrinsics;

public final class BackNavigationRequests<Scope> {
    public Request<Scope> request;
    public RustWebView webView;

    public static final class Request<Scope> {
        public final Scope scope;

        public Request(Scope scope) {
            Intrinsics.checkNotNullParameter(scope, "scope");
            this.scope = scope;
        }
    }

    public enum Result {
        STALE,
        CONSUMED,
        FALLBACK
    }
}
