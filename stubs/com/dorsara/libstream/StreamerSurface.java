package com.dorsara.libstream;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Stand-in for the streaming library's streamer whose video is drawn by the app into an encoder
 * surface, which can't be had here: no registry serves that library. The encoder surface is a
 * real Surface over a texture that nothing reads.
 */
public class StreamerSurface extends Streamer {
    private final SurfaceTexture mEncoderTexture = new SurfaceTexture(0);
    private final Surface mEncoderSurface = new Surface(mEncoderTexture);

    StreamerSurface(StreamerSurfaceBuilder b) {
        super(b.context, b.listener, b.audioConfig, b.videoConfig);
    }

    public Surface getEncoderSurface() {
        return mEncoderSurface;
    }

    @Override
    public void release() {
        super.release();
        mEncoderSurface.release();
        mEncoderTexture.release();
    }
}
