/*
 * Stand-in for the app's native core (the Rust library behind these entry points), whose library
 * is not in the sources and cannot run here. It only records each call it gets.
 */
package io.neko.oopzdiscord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calls the app makes into its native core. Each call is added to calls, in order, as the
 * method name followed by its arguments separated by spaces, such as "ipc main https://x {}".
 */
public final class Rust {

    /**
     * Every call received so far, oldest first. Safe to read and clear from any thread.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private Rust() {
    }

    /**
     * A message the page posted over IPC, with the web view's id and the page's url.
     */
    public static void ipc(String webViewId, String url, String message) {
        record("ipc", webViewId, url, message);
    }

    /**
     * The result of an evaluateJavascript call, matched by web view id and callback id.
     */
    public static void onEval(String webViewId, int callbackId, String result) {
        record("onEval", webViewId, String.valueOf(callbackId), result);
    }

    public static void create() {
        record("create");
    }

    public static void wryCreate() {
        record("wryCreate");
    }

    public static void start() {
        record("start");
    }

    public static void resume() {
        record("resume");
    }

    public static void pause() {
        record("pause");
    }

    public static void stop() {
        record("stop");
    }

    private static void record(String method, String... arguments) {
        StringBuilder entry = new StringBuilder(method);
        for (String argument : arguments) {
            entry.append(' ').append(argument);
        }
        calls.add(entry.toString());
    }
}
