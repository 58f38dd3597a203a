/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri.plugin;

import java.util.Objects;

/**
 * One call from the web side to a plugin command. It carries the call's arguments, and the plugin
 * answers it through resolve or reject, which are handed to the callback of whoever made it.
 */
public class Invoke {

    /**
     * Receives the answer to an invoke. resolve is never given null.
     */
    public interface Callback {
        void resolve(JSObject data);

        void reject(String message);
    }

    private final JSObject args;
    private final Callback callback;

    public Invoke(JSObject args, Callback callback) {
        this.args = Objects.requireNonNull(args, "args");
        this.callback = Objects.requireNonNull(callback, "callback");
    }

    public JSObject getArgs() {
        return args;
    }

    /**
     * Answers with an empty object.
     */
    public void resolve() {
        callback.resolve(new JSObject());
    }

    /**
     * Answers with data, or with an empty object when data is null.
     */
    public void resolve(JSObject data) {
        callback.resolve(data == null ? new JSObject() : data);
    }

    public void reject(String message) {
        callback.reject(message);
    }
}
