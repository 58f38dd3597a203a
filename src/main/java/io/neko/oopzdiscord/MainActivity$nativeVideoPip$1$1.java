/*
 * Kotlin Function1 lambda object whose invoke casts its argument to JSObject and checks it, as
 * state, for null before its throw.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.JSObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MainActivity$nativeVideoPip$1$1 extends Lambda implements Function1 {
    protected MainActivity$nativeVideoPip$1$1() {
        super(0);
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((JSObject) obj, "state");
        throw null;
    }
}
