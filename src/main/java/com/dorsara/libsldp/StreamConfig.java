package com.dorsara.libsldp;

/**
 * Player media launch parameters
 */
public class StreamConfig {

    /**
     * Playback mode
     */
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;

    /**
     * Expected video bitrate, in bits per second
     */
    public int preferredBitrate = 65000;

    /**
     * Target duration of player buffer, expressed in milliseconds
     */
    public int bufferingMs = 1000;

    /**
     * Minimum duration of buffered media required for playback start, expressed in milliseconds
     */
    public int thresholdMs = 1000;

    /**
     * Stream URI like "sldp://host.domain.name/appname/app_instance/stream_name"
     */
    public String uri;

    /**
     * Initial stream playback offset, in milliseconds
     */
    public int offsetMs;

    /**
     * <p>SRT passphrase
     */
    public String passphrase;

    /**
     * <p>SRT pbkeylen (crypto key length in bytes: 16, 24 or 32)
     */
    public int pbkeylen;

    /**
     * <p>SRT receiver-defined latency
     */
    public int latency;

    /**
     * <p>SRT stream id
     */
    public String streamid;

    /**
     * <p>SRT max bandwidth limit
     */
    public int maxbw;

    /**
     * Disable use of the system MediaSync API for video timestamping
     */
    public boolean disableMediaSyncApi = false;

    /**
     * Adaptive bitrate switching mode
     */
    public SldpPlayer.ABR_MODE abrMode = SldpPlayer.ABR_MODE.MANUAL;

    /**
     * <p> When set to true, video playback freezes after reconnection until video source stabilized.
     */
    public boolean steady = false;

    /**
     * Initial stream resolution, {@code [0,0] or null} if not defined. See {@link SldpPlayer.Size} constructor
     */
    public SldpPlayer.Size initialResolution;

    /**
     * {@code [0,0] or null} if not defined. See {@link SldpPlayer.Size} constructor
     */
    public SldpPlayer.Size resolutionLimit;
}
