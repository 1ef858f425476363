/*
 * Callback through which a parsed incoming command reaches its handler.
 */
package com.cyrafen.ltanytalk.socket;

public interface LTCMDCBIF {
    void execute(LTSessCMD cmd);
}
