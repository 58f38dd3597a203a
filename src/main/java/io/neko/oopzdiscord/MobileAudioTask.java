/*
 * Applies one voice engine event to MobilePlugin state, the action being chosen by kind. Kind 0
 * maps a numeric route code to a route name for NativeAudioRouteState, kind 1 registers a uid in
 * users, kind 2 removes a uid from users and from the remote audio states, kind 3 maps a
 * connection state code to the status string, and any other kind records an error. Apart from kind
 * 0, each action runs only while the generation captured at creation equals plugin.generation, so
 * events from an earlier session are dropped.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;

public final class MobileAudioTask implements Runnable {
    /**
     * 0 route, 1 add uid, 2 remove uid, 3 connection state, any other value error.
     */
    public final int kind;
    public final MobilePlugin plugin;
    /**
     * Session counter captured when the task was built and compared with the plugin's counter at
     * run time.
     */
    public final int generation;
    /**
     * Holds whatever integer the event carried: a route code for kind 0, a uid for kinds 1 and 2,
     * a state code for kind 3 and an error code otherwise.
     */
    public final int route;

    /**
     * Always builds a kind-0 task.
     */
    public MobileAudioTask(int generation, int route, MobilePlugin mobilePlugin) {
        this.kind = 0;
        this.plugin = mobilePlugin;
        this.generation = generation;
        this.route = route;
    }

    /**
     * The event value comes before the kind here; with kind 0 the result equals the three-argument
     * constructor.
     */
    public MobileAudioTask(int generation, MobilePlugin mobilePlugin, int i, int i2) {
        this.kind = i2;
        this.plugin = mobilePlugin;
        this.generation = generation;
        this.route = i;
    }

    @Override
    public final void run() {
        String str;
        switch (this.kind) {
            case 0:
                NativeAudioRouteState nativeAudioRouteState = this.plugin.audioRoute;
                // Several codes share a name, e.g. 5 and 10 both give "bluetooth" and 6 and 8
                // "usb"; 9 or any code above 10 yields "unknown".
                switch (this.route) {
                    case 0:
                    case 2:
                        str = "wired-headset";
                        break;
                    case 1:
                        str = "earpiece";
                        break;
                    case 3:
                        str = "speaker";
                        break;
                    case 4:
                    case 7:
                        str = "external";
                        break;
                    case 5:
                    case 10:
                        str = "bluetooth";
                        break;
                    case 6:
                    case 8:
                        str = "usb";
                        break;
                    default:
                        str = "unknown";
                        break;
                }
                // No generation check happens here; the generation is passed on to setRoute
                // instead.
                nativeAudioRouteState.setRoute(this.generation, str);
                return;
            case 1:
                MobilePlugin mobilePlugin = this.plugin;
                if (this.generation == mobilePlugin.generation) {
                    // Being a key in users is what MobileDispatchTask checks with containsKey
                    // before it accepts a data message from that uid.
                    mobilePlugin.users.put(Integer.valueOf(this.route), Boolean.FALSE);
                    return;
                }
                return;
            case 2:
                MobilePlugin mobilePlugin2 = this.plugin;
                if (this.generation == mobilePlugin2.generation) {
                    mobilePlugin2.users.remove(Integer.valueOf(this.route));
                    RemoteAudioState remoteAudioState = mobilePlugin2.remoteAudio;
                    // uid as an unsigned 32-bit decimal string
                    String unsignedString = Long.toString(this.route & 4294967295L, 10);
                    // The key uses the same unsigned form as RemoteAudioTask and
                    // MobileDispatchTask, so uid -1 finds the entry stored under "4294967295".
                    remoteAudioState.states.remove(unsignedString);
                    return;
                }
                return;
            case 3:
                MobilePlugin mobilePlugin3 = this.plugin;
                if (this.generation == mobilePlugin3.generation) {
                    // Codes 0, 1 and any unknown value all read "idle"; 2 to 5 give connecting,
                    // connected, reconnecting and failed.
                    switch (this.route) {
                        case 0:
                            str = "idle";
                            break;
                        case 1:
                        default:
                            str = "idle";
                            break;
                        case 2:
                            str = "connecting";
                            break;
                        case 3:
                            str = "connected";
                            break;
                        case 4:
                            str = "reconnecting";
                            break;
                        case 5:
                            str = "failed";
                            break;
                    }
                    mobilePlugin3.status = str;
                    return;
                }
                return;
            default:
                MobilePlugin mobilePlugin4 = this.plugin;
                if (this.generation == mobilePlugin4.generation) {
                    // The message is a fixed prefix followed by the raw code, so code 7 ends in "
                    // 7".
                    mobilePlugin4.error = "语音错误 " + this.route;
                    // Only an error during a pending join rejects it and leaves the session;
                    // otherwise the error is just recorded. pendingJoin is cleared before leave()
                    // runs.
                    if (mobilePlugin4.pendingJoin != null) {
                        Invoke invoke = mobilePlugin4.pendingJoin;
                        if (invoke != null) {
                            invoke.reject(mobilePlugin4.error);
                        }
                        mobilePlugin4.pendingJoin = null;
                        mobilePlugin4.leave();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
