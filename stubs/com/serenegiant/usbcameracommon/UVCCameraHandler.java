package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;

/**
 * Stand-in for the USB camera library's UVC camera handler, which can't be had here: no registry
 * serves that library. The camera is a device, so this only keeps the open, preview and close
 * state; no frame is drawn to the preview surface.
 */
public class UVCCameraHandler {
    private volatile USBMonitor.UsbControlBlock mCtrlBlock;
    private volatile Surface mPreviewSurface;

    /** Nothing is captured, shown or encoded here, so the arguments are not kept. */
    public static UVCCameraHandler createHandler(Activity activity, Object cameraView, int encoderType,
                                                 int width, int height, int format) {
        return new UVCCameraHandler();
    }

    public boolean isOpened() {
        return mCtrlBlock != null;
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    public void startPreview(Surface surface) {
        if (isOpened()) {
            mPreviewSurface = surface;
        }
    }

    public boolean isPreviewing() {
        return mPreviewSurface != null;
    }

    public void close() {
        mPreviewSurface = null;
        mCtrlBlock = null;
    }

    public void release() {
        close();
    }
}
