package io.neko.oopzdiscord;

final class TrtcVoice$fail$2 extends D1.g_2 implements C1.a_2 {
    protected TrtcVoice$fail$2() {
        super(0);
    }

    // Never expected to run; always throws.
    @Override
    public final Object a() {
        // throw null raises a NullPointerException.
        throw null;
    }
}
