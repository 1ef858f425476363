/*
 * ParamChg message; doProcess hands it to the client's mCmdParamChgCBIF, or drops it when none is
 * set.
 */
package com.cyrafen.ltanytalk.socket;

class LTSessParamChgCMD extends LTSessCMD {
    public LTSessParamChgCMD(LTSessClient sessClient){
        super(sessClient);
        mCMDName = "ParamChg";
    }

    public void doProcess(){
        if(mSessClient.mCmdParamChgCBIF != null){
            mSessClient.mCmdParamChgCBIF.execute(this);
        }
    }
}
