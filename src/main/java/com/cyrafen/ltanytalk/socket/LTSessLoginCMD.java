/*
 * Login command; a parsed Login message goes to the client's mCmdLoginCBIF when one is set.
 */
package com.cyrafen.ltanytalk.socket;

public class LTSessLoginCMD extends LTSessCMD {
    public LTSessLoginCMD(LTSessClient sessClient){
        super(sessClient);
        mCMDName = "Login";
    }

    public void doProcess(){
        if(mSessClient.mCmdLoginCBIF != null){
            mSessClient.mCmdLoginCBIF.execute(this);
        }
    }
}
