// Stand-in for the Agora SDK class io.agora.rtc2.UserInfo, used because the real SDK can't run here.
package io.agora.rtc2;

/**
 * A uid and the string account it belongs to, filled in by the RtcEngine look-ups.
 */
public class UserInfo {
    public int uid;
    public String userAccount;
}
