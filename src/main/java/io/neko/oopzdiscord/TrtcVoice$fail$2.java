/*
 * Zero-argument Kotlin function object; calling invoke raises a NullPointerException, as throwing
 * null does in Java.
 */
package io.neko.oopzdiscord;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TrtcVoice$fail$2 extends Lambda implements Function0 {
    protected TrtcVoice$fail$2() {
        super(0);
    }

    // Never expected to run; always throws.
    @Override
    public final Object invoke() {
        throw null;
    }
}
