package com.dorsara.libstream;

/**
 * Stand-in for the streaming library's per-camera settings, which can't be had here: no registry
 * serves that library.
 */
public class CameraConfig {
    public String cameraId;
    public Streamer.Size videoSize;
    public Streamer.FpsRange fpsRange;
}
