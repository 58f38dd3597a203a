/*
 * Kotlin Function1 lambda object whose invoke casts its argument to String and checks it, as
 * bindingId, for null before its throw.
 */
package io.neko.oopzdiscord;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MainActivity$nativeVideoPip$1$2 extends Lambda implements Function1 {
    protected MainActivity$nativeVideoPip$1$2() {
        super(0);
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((String) obj, "bindingId");
        throw null;
    }
}
