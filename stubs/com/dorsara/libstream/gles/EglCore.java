package com.dorsara.libstream.gles;

import android.opengl.EGLContext;

/**
 * Stand-in for the streaming library's EGL display and context holder, which can't be had here:
 * no registry serves that library. GL is a renderer, so this holds nothing and draws nothing.
 */
public class EglCore {

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
