/*
 * Handles the "Tally" session command: when a tally callback is registered, each TallyState
 * parameter's value is passed to it as a string.
 */
package com.cyrafen.ltanytalk.socket;

class LTSessTallyCMD extends LTSessCMD {
    public LTSessTallyCMD(LTSessClient sessClient){
        super(sessClient);
        mCMDName = "Tally";
    }

    public void doProcess(){
        if(mSessClient.mCmdTallyCBIF == null){
            return;
        }

        for(LTParam param : mParams){
            if(param.mName.equals("TallyState")){
                mSessClient.mCmdTallyCBIF.execute((String)param.mVal);
            }
        }
    }
}
