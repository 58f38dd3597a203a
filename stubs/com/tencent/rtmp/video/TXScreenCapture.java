// Stand-in for the TRTC SDK class com.tencent.rtmp.video.TXScreenCapture, used because the real SDK can't run here.
package com.tencent.rtmp.video;

import android.app.Activity;

/**
 * Holds the activity that the SDK uses to ask for screen capture.
 */
public class TXScreenCapture {
    public static class TXScreenCaptureAssistantActivity extends Activity {
    }
}
