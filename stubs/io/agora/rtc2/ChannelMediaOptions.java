// Stand-in for the Agora SDK class io.agora.rtc2.ChannelMediaOptions, used because the real SDK can't run here.
package io.agora.rtc2;

/**
 * What a join publishes and subscribes to. A null field means it was not set.
 */
public class ChannelMediaOptions {
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
    public Integer clientRoleType;
}
