package io.neko.oopzdiscord;

final class MediaStopAttemptsKt$stopOwnedMedia$2 extends D1.g_2 implements C1.a_2 {
    protected MediaStopAttemptsKt$stopOwnedMedia$2() {
        super(0);
    }

    @Override
    public final Object a() {
        throw null;
    }
}
