package com.dorsara.libstream.gles;

import android.view.Surface;

/**
 * Stand-in for the streaming library's EGL window surface, which can't be had here: no registry
 * serves that library. GL is a renderer, so this only holds the surface it draws nothing to.
 */
public class WindowSurface {
    private final Surface mSurface;
    private final boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void release() {
        if (mReleaseSurface) {
            mSurface.release();
        }
    }
}
