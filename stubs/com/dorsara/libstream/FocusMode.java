package com.dorsara.libstream;

/**
 * Stand-in for the streaming library's focus and exposure settings, which can't be had here: no
 * registry serves that library. The plain fields hold camera2 (int, CaptureRequest values) and
 * camera1 (the "16" fields, Camera.Parameters values) settings.
 */
public class FocusMode {
    public int focusMode;
    public float focusDistance;
    public int exposureCompensation;
    public int awbMode;
    public int antibandingMode;
    public int videoStabilizationMode;
    public int opticalStabilizationMode;

    public String focusMode16;
    public String awbMode16;
    public String antibandingMode16;
    public boolean videoStabilizationMode16;
}
