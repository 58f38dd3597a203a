package io.neko.oopzdiscord;

import app.tauri.plugin.JSObject;

final class MainActivity$nativeVideoPip$1$1 extends D1.g_2 implements C1.l_2 {
    protected MainActivity$nativeVideoPip$1$1() {
        super(0);
    }

    @Override
    public final Object d(Object obj) {
        D1.f_2.e("state", (JSObject) obj);
        throw null;
    }
}
