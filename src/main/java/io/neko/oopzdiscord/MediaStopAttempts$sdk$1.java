package io.neko.oopzdiscord;

final class MediaStopAttempts$sdk$1 extends D1.g_2 implements C1.a_2 {
    protected MediaStopAttempts$sdk$1() {
        super(0);
    }

    @Override
    public final Object a() {
        throw null;
    }
}
