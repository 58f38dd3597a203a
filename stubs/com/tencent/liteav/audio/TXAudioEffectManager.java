// Stand-in for the TRTC SDK class com.tencent.liteav.audio.TXAudioEffectManager, used because the real SDK can't run here.
package com.tencent.liteav.audio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the music tracks of one TRTCCloud. A track is known by its id, and its state is
 * "playing", "paused" or "stopped" in musicStates.
 */
public class TXAudioEffectManager {
    public final Map<Integer, AudioMusicParam> musicParams = new HashMap<Integer, AudioMusicParam>();
    public final Map<Integer, String> musicStates = new HashMap<Integer, String>();
    public final Map<Integer, Integer> musicPublishVolumes = new HashMap<Integer, Integer>();
    public final Map<Integer, Integer> musicPlayoutVolumes = new HashMap<Integer, Integer>();

    /**
     * One music track: its id, the file to play, whether remote users hear it and how often it
     * repeats.
     */
    public static class AudioMusicParam {
        public int id;
        public String path;
        public boolean publish;
        public int loopCount;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /**
     * Starts the track only when its file exists and can be read.
     */
    public synchronized boolean startPlayMusic(AudioMusicParam param) {
        if (param == null || param.path == null) {
            return false;
        }
        File file = new File(param.path);
        if (!file.isFile() || !file.canRead()) {
            return false;
        }
        musicParams.put(param.id, param);
        musicStates.put(param.id, "playing");
        return true;
    }

    public synchronized void pausePlayMusic(int id) {
        if ("playing".equals(musicStates.get(id))) {
            musicStates.put(id, "paused");
        }
    }

    public synchronized void resumePlayMusic(int id) {
        if ("paused".equals(musicStates.get(id))) {
            musicStates.put(id, "playing");
        }
    }

    public synchronized void stopPlayMusic(int id) {
        musicStates.put(id, "stopped");
    }

    public synchronized void setMusicPublishVolume(int id, int volume) {
        musicPublishVolumes.put(id, volume);
    }

    public synchronized void setMusicPlayoutVolume(int id, int volume) {
        musicPlayoutVolumes.put(id, volume);
    }
}
