/*
 * AppStatus command sent by updateStatusInfo; a parsed incoming AppStatus is ignored.
 */
package com.cyrafen.ltanytalk.socket;

class LTSessAppInfo extends LTSessCMD {
    public LTSessAppInfo(LTSessClient session){
        super(session);
        mCMDName = "AppStatus";
    }

    public void doProcess(){
    }
}
