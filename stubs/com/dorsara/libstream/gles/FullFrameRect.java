package com.dorsara.libstream.gles;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the streaming library's full-frame GL drawer, which can't be had here: no registry
 * serves that library. GL is a renderer, so texture names are only counted and nothing is drawn.
 */
public class FullFrameRect {
    private static final AtomicInteger sNextTexture = new AtomicInteger();

    final Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public int createTextureObject() {
        return sNextTexture.incrementAndGet();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
