/*
 * Runs one of two jobs chosen by constructor. Kind 0 applies a data message from a remote uid to
 * the plugin's RemoteAudioState: it needs a matching plugin.generation, a uid already in
 * plugin.users, and a non-null body of at most 4096 bytes of UTF-8 JSON, and may set that uid's
 * boolean fields "m" and "hm". Kind 1 reports a TRTC error to TrtcVoice while its sessionId still
 * equals the captured generation.
 */
package io.neko.oopzdiscord;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class MobileDispatchTask implements Runnable {
    public final int kind;
    public final int generation;
    /**
     * MobilePlugin for kind 0, TrtcVoice for kind 1; run casts it back by kind.
     */
    public final Object target;
    public final int value;
    /**
     * The message bytes for kind 0, or the error text, which may be null, for kind 1.
     */
    public final Serializable payload;

    public MobileDispatchTask(int i, MobilePlugin mobilePlugin, int i2, byte[] bArr) {
        this.kind = 0;
        this.generation = i;
        this.target = mobilePlugin;
        this.value = i2;
        this.payload = bArr;
    }

    /**
     * The int here is an error code, shown only when the text is null.
     */
    public MobileDispatchTask(int i, TrtcVoice trtcVoice, String str, int i2) {
        this.kind = 1;
        this.generation = i;
        this.target = trtcVoice;
        this.payload = str;
        this.value = i2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MobilePlugin mobilePlugin = (MobilePlugin) this.target;
                byte[] bArr = (byte[]) this.payload;
                if (this.generation == mobilePlugin.generation && mobilePlugin.users.containsKey(Integer.valueOf(this.value)) && bArr != null) {
                    RemoteAudioState remoteAudioState = mobilePlugin.remoteAudio;
                    String uid = Long.toString(this.value & 4294967295L, 10);
                    // Ignore oversized messages
                    if (bArr.length > 4096) {
                        return;
                    }
                    try {
                        JSONObject jSONObject = new JSONObject(new String(bArr, StandardCharsets.UTF_8));
                        Boolean mValue = RemoteAudioState.readBoolean("m", jSONObject);
                        Boolean hmValue = RemoteAudioState.readBoolean("hm", jSONObject);
                        // A message with neither field leaves states untouched, so no empty entry
                        // is created for the uid.
                        if (mValue == null && hmValue == null) {
                            return;
                        }
                        LinkedHashMap linkedHashMap = remoteAudioState.states;
                        Object obj = linkedHashMap.get(uid);
                        // The first useful message from a uid creates its state; later ones change
                        // only the fields they carry, e.g. {"hm":true} keeps the earlier m.
                        if (obj == null) {
                            obj = new RemoteAudioState.State();
                            linkedHashMap.put(uid, obj);
                        }
                        RemoteAudioState.State state = (RemoteAudioState.State) obj;
                        if (mValue != null) {
                            state.m = mValue.booleanValue();
                        }
                        if (hmValue != null) {
                            state.hm = hmValue.booleanValue();
                            return;
                        }
                        return;
                    } catch (Exception unused) {
                        return;
                    }
                }
                return;
            default:
                TrtcVoice trtcVoice = (TrtcVoice) this.target;
                String str = (String) this.payload;
                if (this.generation == trtcVoice.sessionId) {
                    // Without text, the message is a fixed prefix plus the code, e.g. code 12 ends
                    // in " 12".
                    trtcVoice.fail(str == null ? "TRTC 错误 " + this.value : str, false);
                    return;
                }
                return;
        }
    }
}
