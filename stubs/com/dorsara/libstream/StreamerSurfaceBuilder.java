package com.dorsara.libstream;

import android.content.Context;

/**
 * Stand-in for the streaming library's builder of a streamer fed through an encoder surface,
 * which can't be had here: no registry serves that library. It keeps what it is given and hands
 * it to the {@link StreamerSurface} it builds.
 */
public class StreamerSurfaceBuilder {
    Context context;
    Streamer.Listener listener;
    AudioConfig audioConfig;
    VideoConfig videoConfig;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    public StreamerSurface build() {
        return new StreamerSurface(this);
    }
}
