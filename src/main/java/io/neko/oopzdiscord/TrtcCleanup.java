/*
 * Function object whose shared destroyEngine instance destroys the TRTC shared engine; leave runs
 * it as the final cleanup step when an engine was in use.
 */
package io.neko.oopzdiscord;

import com.tencent.trtc.TRTCCloud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TrtcCleanup extends Lambda implements Function0 {
    public static final TrtcCleanup destroyEngine = new TrtcCleanup(0);

    public TrtcCleanup(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke() {
        TRTCCloud.destroySharedInstance();
        return Unit.INSTANCE;
    }
}
