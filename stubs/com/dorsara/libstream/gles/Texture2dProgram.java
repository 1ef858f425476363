package com.dorsara.libstream.gles;

/**
 * Stand-in for the streaming library's GL texture program, which can't be had here: no registry
 * serves that library. GL is a renderer, so this only keeps its type.
 */
public class Texture2dProgram {
    public enum ProgramType { TEXTURE_EXT }

    final ProgramType mType;

    public Texture2dProgram(ProgramType type) {
        mType = type;
    }
}
