package com.dorsara.streamer;

import com.dorsara.libstream.Streamer;

/**
 * What Android reports about one camera, as CameraManager.getCameraList reads it.
 */
public class CameraInfo {
    /**
     * For camera1 this is the camera index as text, for camera2 the id Android gives.
     */
    public String cameraId;
    public boolean lensFacingBack;
    /**
     * Sizes a MediaRecorder can take, and an empty array when the camera reports none.
     */
    public Streamer.Size[] recordSizes;
    /**
     * In whole frames per second for both camera APIs; camera1's thousandths are scaled down.
     */
    public Streamer.FpsRange[] fpsRanges;
    /** Exposure compensation range, in steps of exposureStep EV. */
    public int minExposure;
    public int maxExposure;
    public float exposureStep;
    /**
     * Shortest focus distance in diopters, 0 when the lens has fixed focus or camera1 is used.
     */
    public float minimumLens;
}
