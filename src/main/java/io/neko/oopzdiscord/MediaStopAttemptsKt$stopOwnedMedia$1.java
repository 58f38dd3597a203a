/*
 * A no-argument Kotlin Function0 object; its invoke takes no input and consists only of a throw
 * statement.
 */
package io.neko.oopzdiscord;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MediaStopAttemptsKt$stopOwnedMedia$1 extends Lambda implements Function0 {
    protected MediaStopAttemptsKt$stopOwnedMedia$1() {
        super(0);
    }

    @Override
    public final Object invoke() {
        throw null;
    }
}
