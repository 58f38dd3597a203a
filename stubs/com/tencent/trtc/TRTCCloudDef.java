// Stand-in for the TRTC SDK class com.tencent.trtc.TRTCCloudDef, used because the real SDK can't run here.
package com.tencent.trtc;

/**
 * The constants and value classes that TrtcVoice passes to TRTCCloud.
 */
public class TRTCCloudDef {
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 2;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 3;

    /**
     * What enterRoom needs to know: the app, the user with its signature, the room and the role.
     */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
        public int role;
    }

    /**
     * One user's volume in a volume report. The local user has an empty or null userId.
     */
    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
