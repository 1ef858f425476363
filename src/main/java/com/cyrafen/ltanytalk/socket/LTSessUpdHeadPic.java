/*
 * Names the "AppUpdHeadPic" session command; processing it does nothing.
 */
package com.cyrafen.ltanytalk.socket;

class LTSessUpdHeadPic extends LTSessCMD {
    public LTSessUpdHeadPic(LTSessClient session){
        super(session);
        mCMDName = "AppUpdHeadPic";
    }

    public void doProcess(){
    }
}
