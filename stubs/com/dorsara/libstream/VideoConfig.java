package com.dorsara.libstream;

/**
 * Stand-in for the streaming library's video encoder settings, which can't be had here: no
 * registry serves that library.
 */
public class VideoConfig {
    /** Mime type of the encoder, e.g. "video/avc". */
    public String type;
    public Streamer.Size videoSize;
    public double fps = 30;
    public int bitRate;
    public int keyFrameInterval;
}
