// Stand-in for the Agora SDK class io.agora.rtc2.RtcEngine, used because the real SDK can't run here.
package io.agora.rtc2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One engine per create call. Joins are answered on a separate thread, and the other calls only
 * remember what they were given in the public fields and return 0.
 */
public class RtcEngine {
    /** Returned by a join with an empty token or channel id. */
    private static final int ERR_INVALID_ARGUMENT = -2;
    /** Reported through onError when the config has no app id. */
    private static final int ERR_INVALID_APP_ID = 101;
    /** Returned by startAudioMixing when the file cannot be read. */
    private static final int ERR_AUDIO_MIXING_OPEN = -701;
    /** The reason given with the connected state after a join. */
    private static final int REASON_JOIN_SUCCESS = 1;

    /**
     * String accounts and the uids they were given. Joins by account add to it, and tests may add
     * remote accounts through registerUserAccount.
     */
    public static final Map<String, Integer> userAccounts = new ConcurrentHashMap<String, Integer>();

    private static volatile RtcEngine current;

    public final RtcEngineConfig config;
    /** Read when an event is delivered. destroy() clears it, so a destroyed engine reports nothing. */
    public volatile IRtcEngineEventHandler eventHandler;

    public String token;
    public String channelId;
    public int localUid;
    public String userAccount;
    public ChannelMediaOptions options;
    public boolean inChannel;
    public boolean audioEnabled;
    public int channelProfile;
    public int audioProfile;
    public int audioScenario;
    public boolean localAudioMuted;
    public boolean remoteAudioMuted;
    public int volumeIndicationInterval;
    public int volumeIndicationSmooth;
    public boolean volumeIndicationVad;
    public boolean speakerphoneEnabled;
    public String mixingPath;
    public boolean mixingLoopback;
    public int mixingCycle;
    public boolean mixingPaused;
    public int mixingPublishVolume = 100;
    public int mixingPlayoutVolume = 100;
    public final Map<Integer, Integer> userPlaybackVolumes = new HashMap<Integer, Integer>();

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
        this.eventHandler = config.mEventHandler;
    }

    /**
     * Creates a new engine and makes it the current one.
     */
    public static synchronized RtcEngine create(RtcEngineConfig config) {
        RtcEngine engine = new RtcEngine(config);
        current = engine;
        return engine;
    }

    /**
     * The engine from the last create call, or null after destroy().
     */
    public static RtcEngine current() {
        return current;
    }

    /**
     * Drops the current engine. It reports nothing afterwards.
     */
    public static synchronized void destroy() {
        RtcEngine engine = current;
        if (engine != null) {
            engine.eventHandler = null;
            current = null;
        }
    }

    /**
     * Gives the account a uid, or returns the one it already has. The uid comes from the
     * account's hash and is never 0 or shared with another account.
     */
    public static synchronized int registerUserAccount(String account) {
        Integer known = userAccounts.get(account);
        if (known != null) {
            return known;
        }
        int uid = account.hashCode() & 0x7FFFFFFF;
        while (uid == 0 || userAccounts.containsValue(uid)) {
            uid = (uid + 1) & 0x7FFFFFFF;
        }
        userAccounts.put(account, uid);
        return uid;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        return join(token, channelId, uid, null, options);
    }

    /**
     * Joins under a string account, which is registered in userAccounts with the uid used for
     * this join.
     */
    public int joinChannelWithUserAccount(String token, String channelId, String userAccount, ChannelMediaOptions options) {
        if (isBlank(userAccount)) {
            return ERR_INVALID_ARGUMENT;
        }
        return join(token, channelId, 0, userAccount, options);
    }

    /**
     * Empty token or channel id: returns ERR_INVALID_ARGUMENT and reports nothing. Blank app id:
     * returns 0 and reports onError(ERR_INVALID_APP_ID). Otherwise returns 0 and reports
     * onJoinChannelSuccess, then the connected state.
     */
    private int join(String token, final String channelId, int uid, String account, ChannelMediaOptions options) {
        if (isBlank(token) || isBlank(channelId)) {
            return ERR_INVALID_ARGUMENT;
        }
        final long started = System.currentTimeMillis();
        final boolean validApp = !isBlank(config.mAppId);
        final int joinedUid = account != null ? registerUserAccount(account) : uid;
        synchronized (this) {
            this.token = token;
            this.channelId = channelId;
            this.localUid = joinedUid;
            this.userAccount = account;
            this.options = options;
            this.inChannel = validApp;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IRtcEngineEventHandler handler = eventHandler;
                if (handler == null) {
                    return;
                }
                if (!validApp) {
                    handler.onError(ERR_INVALID_APP_ID);
                    return;
                }
                int elapsed = (int) Math.max(1L, System.currentTimeMillis() - started);
                handler.onJoinChannelSuccess(channelId, joinedUid, elapsed);
                handler = eventHandler;
                if (handler != null) {
                    handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, REASON_JOIN_SUCCESS);
                }
            }
        }).start();
        return 0;
    }

    public synchronized int leaveChannel() {
        inChannel = false;
        return 0;
    }

    /**
     * Fills out and returns ERR_OK when the account is registered, -2 otherwise.
     */
    public int getUserInfoByUserAccount(String userAccount, UserInfo out) {
        Integer uid = userAccount != null ? userAccounts.get(userAccount) : null;
        if (uid == null || out == null) {
            return ERR_INVALID_ARGUMENT;
        }
        out.uid = uid;
        out.userAccount = userAccount;
        return Constants.ERR_OK;
    }

    /**
     * Fills out and returns ERR_OK when some registered account has this uid, -2 otherwise.
     */
    public int getUserInfoByUid(int uid, UserInfo out) {
        if (out == null) {
            return ERR_INVALID_ARGUMENT;
        }
        for (Map.Entry<String, Integer> entry : userAccounts.entrySet()) {
            if (entry.getValue() == uid) {
                out.uid = uid;
                out.userAccount = entry.getKey();
                return Constants.ERR_OK;
            }
        }
        return ERR_INVALID_ARGUMENT;
    }

    public synchronized int renewToken(String token) {
        this.token = token;
        return 0;
    }

    public synchronized int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public synchronized int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public synchronized int setAudioProfile(int profile, int scenario) {
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public synchronized int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public synchronized int muteAllRemoteAudioStreams(boolean muted) {
        remoteAudioMuted = muted;
        return 0;
    }

    public synchronized int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        volumeIndicationVad = reportVad;
        return 0;
    }

    public synchronized int setEnableSpeakerphone(boolean enabled) {
        speakerphoneEnabled = enabled;
        return 0;
    }

    public synchronized int adjustUserPlaybackSignalVolume(int uid, int volume) {
        userPlaybackVolumes.put(uid, volume);
        return 0;
    }

    /**
     * Starts mixing the file when it exists and can be read, or returns ERR_AUDIO_MIXING_OPEN.
     */
    public synchronized int startAudioMixing(String filePath, boolean loopback, int cycle) {
        if (filePath == null) {
            return ERR_AUDIO_MIXING_OPEN;
        }
        File file = new File(filePath);
        if (!file.isFile() || !file.canRead()) {
            return ERR_AUDIO_MIXING_OPEN;
        }
        mixingPath = filePath;
        mixingLoopback = loopback;
        mixingCycle = cycle;
        mixingPaused = false;
        return 0;
    }

    public synchronized int pauseAudioMixing() {
        mixingPaused = mixingPath != null;
        return 0;
    }

    public synchronized int resumeAudioMixing() {
        mixingPaused = false;
        return 0;
    }

    public synchronized int stopAudioMixing() {
        mixingPath = null;
        mixingPaused = false;
        return 0;
    }

    public synchronized int adjustAudioMixingPublishVolume(int volume) {
        mixingPublishVolume = volume;
        return 0;
    }

    public synchronized int adjustAudioMixingPlayoutVolume(int volume) {
        mixingPlayoutVolume = volume;
        return 0;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
