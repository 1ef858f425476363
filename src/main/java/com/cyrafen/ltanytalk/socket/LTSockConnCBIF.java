/*
 * Callback that receives a boolean result and an information string.
 */
package com.cyrafen.ltanytalk.socket;

public interface LTSockConnCBIF {
    void execute(boolean bRslt, String strInfo);
}
