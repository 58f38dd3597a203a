// Stand-in for the Agora SDK class io.agora.rtc2.Constants, used because the real SDK can't run here.
package io.agora.rtc2;

/**
 * The constants MobilePlugin passes to or compares with RtcEngine results.
 */
public class Constants {
    public static final int ERR_OK = 0;
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_FAILED = 5;
}
