package io.neko.oopzdiscord;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote users' audio state, keyed by uid: m is their microphone muted, hm their headphones
 * muted, as their own messages and the SDK report it.
 */
public final class RemoteAudioState {
    public final LinkedHashMap<String, State> states = new LinkedHashMap<>();

    public static final class State {
        public boolean m;
        public boolean hm;
    }

    /**
     * Null when the key is absent; a value that is not a boolean fails.
     */
    public static Boolean readBoolean(String key, JSONObject json) throws JSONException {
        if (!json.has(key)) {
            return null;
        }
        Object value = json.get(key);
        if (!(value instanceof Boolean)) {
            throw new JSONException(key + " is not a boolean");
        }
        return (Boolean) value;
    }

    // Keeps an entry for a uid that the SDK reports as present.
    public final State markActive(String uid) {
        State state = states.get(uid);
        if (state == null) {
            state = new State();
            states.put(uid, state);
        }
        return state;
    }

    public final void update(String uid, boolean muted) {
        markActive(uid).m = muted;
    }

    public final void remove(String uid) {
        states.remove(uid);
    }

    // Adds the uid's state, when there is one, to that user's snapshot JSON.
    public final void applyState(String uid, JSONObject json) throws JSONException {
        State state = states.get(uid);
        if (state != null) {
            json.put("m", state.m).put("hm", state.hm);
        }
    }
}
