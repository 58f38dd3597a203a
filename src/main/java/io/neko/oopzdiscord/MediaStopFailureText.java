/*
 * Formats one labelled media-stop failure as a single line of text: the label, a full-width colon,
 * then the error's message, or the error's class name when it has no message.
 */
package io.neko.oopzdiscord;

import kotlin.Pair;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MediaStopFailureText extends Lambda implements Function1 {
    /**
     * A shared instance, since the lambda holds no state.
     */
    public static final MediaStopFailureText DESCRIBE = new MediaStopFailureText(1);

    public MediaStopFailureText(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Pair labeledError = (Pair) obj;
        Intrinsics.checkNotNullParameter(labeledError, "<name for destructuring parameter 0>");
        String label = (String) labeledError.getFirst();
        Throwable error = (Throwable) labeledError.getSecond();
        StringBuilder sb = new StringBuilder();
        sb.append(label);
        sb.append('：');
        String message = error.getMessage();
        // For example, the pair ("mic", an IOException without a message) gives "mic：IOException".
        if (message == null) {
            message = error.getClass().getSimpleName();
        }
        sb.append(message);
        return sb.toString();
    }
}
