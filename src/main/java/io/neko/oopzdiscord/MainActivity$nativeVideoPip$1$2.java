package io.neko.oopzdiscord;

final class MainActivity$nativeVideoPip$1$2 extends D1.g_2 implements C1.l_2 {
    protected MainActivity$nativeVideoPip$1$2() {
        super(0);
    }

    @Override
    public final Object d(Object obj) {
        D1.f_2.e("bindingId", (String) obj);
        throw null;
    }
}
