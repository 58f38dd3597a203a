/*
 * Forwards an owner's lifecycle callbacks to native Rust entry points, one call per event, with
 * onCreate calling Rust.create before Rust.wryCreate. Destroy is not overridden, so it keeps the
 * interface's empty default.
 */
package io.neko.oopzdiscord;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {

    /**
     * Holds no state, so this one instance can observe any number of owners.
     */
    public static final WryLifecycleObserver instance = new WryLifecycleObserver();

    @Override
    public final void onResume(LifecycleOwner owner) {
        Rust.resume();
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        Rust.create();
        Rust.wryCreate();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Rust.pause();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        Rust.start();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Rust.stop();
    }
}
