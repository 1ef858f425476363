/*
 * Handles the "UnLogin" session command by handing the command itself to the client's unlogin
 * callback, if one is registered.
 */
package com.cyrafen.ltanytalk.socket;

public class LTSessUnLoginCMD extends LTSessCMD {
    public LTSessUnLoginCMD(LTSessClient sessClient){
        super(sessClient);
        mCMDName = "UnLogin";
    }

    public void doProcess(){
        if(mSessClient.mCmdUnLoginCBIF != null){
            mSessClient.mCmdUnLoginCBIF.execute(this);
        }
    }
}
