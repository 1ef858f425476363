/*
 * Conn command sent by connCMD; a parsed Conn message passes itself to the client's mCmdConnCBIF,
 * if set.
 */
package com.cyrafen.ltanytalk.socket;

public class LTSessConnCMD extends LTSessCMD {
    private static final String TAG = "LTSessConnCMD";

    public LTSessConnCMD(LTSessClient session){
        super(session);
        mCMDName = "Conn";
    }

    public void doProcess(){
        if(mSessClient.mCmdConnCBIF != null){
            mSessClient.mCmdConnCBIF.execute(this);
        }
    }
}
