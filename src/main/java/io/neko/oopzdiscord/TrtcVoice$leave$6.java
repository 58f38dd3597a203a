package io.neko.oopzdiscord;

import com.tencent.trtc.TRTCCloud;

final class TrtcVoice$leave$6 extends D1.g_2 implements C1.a_2 {
    /**
     * A shared stateless instance that leave() uses as its final step.
     */
    public static final TrtcVoice$leave$6 destroyEngine = new TrtcVoice$leave$6(0);

    public TrtcVoice$leave$6(int arity) {
        super(arity);
    }

    @Override
    public final Object a() {
        // Releases the process-wide engine. The next join() obtains one again through
        // sharedInstance.
        TRTCCloud.destroySharedInstance();
        return u1.d_2.c;
    }
}
