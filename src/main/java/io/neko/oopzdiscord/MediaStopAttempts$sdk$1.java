/*
 * A no-argument Kotlin Function0 object whose invoke takes no input and consists of a single
 * throw.
 */
package io.neko.oopzdiscord;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MediaStopAttempts$sdk$1 extends Lambda implements Function0 {
    protected MediaStopAttempts$sdk$1() {
        super(0);
    }

    @Override
    public final Object invoke() {
        throw null;
    }
}
