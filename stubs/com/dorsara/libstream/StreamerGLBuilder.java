/*
 * Keeps each setting in a field that StreamerGL's constructor reads; set a listener and a video
 * config before build, since that constructor asks the listener for its handler and reads the
 * config's bit rate.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the streaming library's builder of a camera streamer drawing to a preview surface,
 * which can't be had here: no registry serves that library. It keeps what it is given and hands
 * it to the {@link StreamerGL} it builds.
 */
public class StreamerGLBuilder {
    Context context;
    Streamer.Listener listener;
    String userAgent;
    boolean interleaving;
    boolean camera2;
    AudioConfig audioConfig;
    VideoConfig videoConfig;
    FocusMode focusMode;
    Surface surface;
    Streamer.Size surfaceSize;
    int videoOrientation;
    int displayRotation;
    final List<CameraConfig> cameras = new ArrayList<>();
    String cameraId;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setInterleaving(boolean interleaving) {
        this.interleaving = interleaving;
    }

    public void setCamera2(boolean camera2) {
        this.camera2 = camera2;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setSurfaceSize(Streamer.Size surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    public void setVideoOrientation(int videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void addCamera(CameraConfig camera) {
        cameras.add(camera);
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public StreamerGL build() {
        return new StreamerGL(this);
    }
}
