/*
 * Start and ParamChg outcome: success flag, info or error text, gateway address and SRT ports.
 */
package com.cyrafen.ltanytalk.socket;

public interface LTSessStartCBIF {
    void execute(boolean bSucc, String strErrInfo, String Addr, int SRTPort, int SRTBackPort);
}
