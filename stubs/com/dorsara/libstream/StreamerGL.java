package com.dorsara.libstream;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the streaming library's camera streamer that draws the preview with GL, which
 * can't be had here: no registry serves that library. There is no camera, so zoom, torch, focus
 * and the active camera keep what they are told, and a snapshot is a plain frame of the active
 * camera's size.
 */
public class StreamerGL extends Streamer {
    private static final String TAG = "StreamerGL";
    /** There is no camera to ask, so every camera zooms from 1 to this. */
    private static final float MAX_ZOOM = 4.0f;

    public static class ORIENTATIONS {
        public static final int LANDSCAPE = 0;
    }

    private final List<CameraConfig> mCameras;
    private volatile String mCameraId;
    private volatile FocusMode mFocusMode;
    private volatile float mZoom = 1.0f;
    private volatile boolean mTorch;
    private Surface mSurface;
    private Streamer.Size mSurfaceSize;
    private int mVideoOrientation;
    private int mDisplayRotation;

    StreamerGL(StreamerGLBuilder b) {
        super(b.context, b.listener, b.audioConfig, b.videoConfig);
        mCameras = b.cameras;
        mCameraId = b.cameraId != null || mCameras.isEmpty() ? b.cameraId : mCameras.get(0).cameraId;
        mFocusMode = b.focusMode;
        mSurface = b.surface;
        mSurfaceSize = b.surfaceSize;
        mVideoOrientation = b.videoOrientation;
        mDisplayRotation = b.displayRotation;
    }

    /** The configured size of the active camera, or null when no camera of that id was added. */
    public Streamer.Size getActiveCameraVideoSize() {
        for (CameraConfig camera : mCameras) {
            if (camera.cameraId.equals(mCameraId)) {
                return camera.videoSize;
            }
        }
        return null;
    }

    public String getActiveCameraId() {
        return mCameraId;
    }

    public void flip(String cameraId) {
        mCameraId = cameraId;
    }

    public void focus(FocusMode focusMode) {
        mFocusMode = focusMode;
    }

    public FocusMode getFocusMode() {
        return mFocusMode;
    }

    public boolean isZoomSupported() {
        return true;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getZoom() {
        return mZoom;
    }

    public void zoomTo(float zoom) {
        mZoom = Math.max(1.0f, Math.min(zoom, MAX_ZOOM));
    }

    public void toggleTorch() {
        mTorch = !mTorch;
    }

    public boolean isTorchOn() {
        return mTorch;
    }

    public void setSurfaceSize(Streamer.Size size) {
        mSurfaceSize = size;
    }

    public void setVideoOrientation(int orientation) {
        mVideoOrientation = orientation;
    }

    public void setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
    }

    /** Writes a plain frame of the active camera's size to the file. */
    public void takeSnapshot(File file, Bitmap.CompressFormat format, int quality) {
        Streamer.Size size = getActiveCameraVideoSize();
        if (size == null) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "snapshot not written: " + e);
        } finally {
            frame.recycle();
        }
    }
}
