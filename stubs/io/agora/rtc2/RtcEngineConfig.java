// Stand-in for the Agora SDK class io.agora.rtc2.RtcEngineConfig, used because the real SDK can't run here.
package io.agora.rtc2;

import android.content.Context;

/**
 * What RtcEngine.create needs: the context, the app id and the handler that receives events.
 */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
