package com.dorsara.libstream;

/**
 * Stand-in for the streaming library's audio settings, which can't be had here: no registry
 * serves that library.
 */
public class AudioConfig {
    public enum INPUT_TYPE { MIC }

    public INPUT_TYPE type = INPUT_TYPE.MIC;
    public int audioSource;
    public int sampleRate;
    public int channelCount;
    public int bitRate;
}
