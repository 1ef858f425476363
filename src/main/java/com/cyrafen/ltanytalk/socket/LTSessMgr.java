/*
 * Starts a session in two stages: connect to a server on port 7070 and send Conn, take the gateway
 * address and UGWPort from its reply and close that link, then connect to the gateway and send
 * Login. A successful Login reply supplies SRTPort and SRTBackPort, marks the session started and
 * reports them through the start callback, which also receives later ParamChg updates. Failures
 * before login completes reach the same callback with an empty address and -1 ports.
 */
package com.cyrafen.ltanytalk.socket;

import android.content.Context;

public class LTSessMgr {
    private String mStrDMAddr;
    private String mStrDevID;
    private String mStrValidCode;
    private String mStrNickName;

    private LTSessClient mSessDM = null;
    private LTSessClient mSessUGW = null;

    private LTSessStartCBIF mStartCB;
    private LTTallyCBIF     mTallyCB;

    private String mUGWAddr;
    private int    mUGWPort;
    private int    mSRTPort;
    private int    mSRTBackPort;
    /**
     * Set only by a successful Login reply and cleared by stop; gates a repeated start and the two
     * update calls.
     */
    private boolean mbStarted = false;

    public boolean start(String strDMAddr, String strDevID, String strValidCode, String strNickName,
                         LTSessStartCBIF startCB, LTTallyCBIF tallyCB){
        if(mbStarted) {
            return true;
        }

        mStrDMAddr   = strDMAddr;
        mStrDevID    = strDevID;
        mStrValidCode = strValidCode;
        mStrNickName = strNickName;
        mStartCB     = startCB;
        mTallyCB     = tallyCB;

        mSessDM = new LTSessClient();
        mSessDM.connSocket(mStrDMAddr, 7070, new LTSockConnCBIF() {
            @Override
            public void execute(boolean bRslt, String strInfo) {
                if(bRslt){
                    sendConnMsg();
                } else {
                    // The first connect loop reports every failed attempt, so this can fire
                    // repeatedly while it keeps retrying.
                    mStartCB.execute(false, "与[认证服务器]" + strInfo, "", -1, -1);
                }
            }
        });

        // True here means only that the connect was queued; the outcome reaches startCB later.
        return true;
    }

    /**
     * UnLogin and the close share one send executor, so UnLogin is written before the gateway
     * socket closes; no reply is awaited.
     */
    public void stop(){
        mbStarted = false;
        if(mSessUGW != null) {
            mSessUGW.unLoginCMD(mStrDevID, mStrNickName, null);
            mSessUGW.disConnSocket();
        }
        if(mSessDM != null) {
            mSessDM.disConnSocket();
        }
    }

    public boolean updateStatusInfo(SAppInfo appInfo){
        if(mbStarted && mSessUGW != null){
            return mSessUGW.updateStatusInfo(appInfo);
        }

        return false;
    }

    public boolean updateHeadPic(Context curContext, String strNickName){
        if(mbStarted && mSessUGW != null){
            return mSessUGW.updateHeadPic(curContext, strNickName);
        }

        return false;
    }

    private void sendConnMsg(){
        mSessDM.connCMD(mStrDevID, new LTCMDCBIF() {
            @Override
            public void execute(LTSessCMD cmd) {
                // Closing first sets mIsToClose, so the server link's receive loop ends after this
                // reply and does not reconnect.
                mSessDM.disConnSocket(); //认证应答已收到，不再需要认证服务器连接
                if(!cmd.mRslt.equals("SUCC")){
                    mStartCB.execute(false, cmd.mErrinfo, "", -1, -1);
                    return;
                }

                // Addr arrives as a String and UGWPort as an Integer from createCMDByJson, which
                // these casts rely on.
                for(LTParam param : cmd.mParams){
                    if(param.mName.equals("Addr")){
                        mUGWAddr = (String)param.mVal;
                    } else if(param.mName.equals("UGWPort")){
                        mUGWPort = (int)param.mVal;
                    }
                }

                // A reply without UGWPort leaves the previous value, 0 on a fresh instance, since
                // createCMDByJson adds no param for a missing or non-numeric port.
                if(mUGWPort == 0
                        || mUGWAddr == null || mUGWAddr.isEmpty()){

                    mStartCB.execute(false, "LGW端口非法或LGW地址为空!", "", -1, -1);
                    return;
                }

                connUGW();
            }
        });
    }

    /**
     * After the gateway link is lost and regained, this callback runs again and sends Login anew;
     * failed attempts during that reconnect are not reported.
     */
    private void connUGW(){
        mSessUGW = new LTSessClient();
        mSessUGW.connSocket(mUGWAddr, mUGWPort, new LTSockConnCBIF() {
            @Override
            public void execute(boolean bRslt, String strInfo) {
                if(!bRslt){
                    mStartCB.execute(false, "[LGW直播网关]" + strInfo
                            + "（若多次连接失败，请检查LGW直播网关：1.是否运行LGW 2.LGW是否能连接到公网 3.LGW公网地址是否正确）", "", -1, -1);
                    return;
                }

                sendLoginMsg();
            }
        });
    }

    private void sendLoginMsg(){
        mSessUGW.loginCMD(mStrDevID, mStrValidCode, mStrNickName, new LTCMDCBIF() {
            @Override
            public void execute(LTSessCMD cmd) {
                // On failure the gateway link is closed, so no reconnect follows, and the ErrInfo
                // text is reported.
                if(!cmd.mRslt.equals("SUCC")){
                    mSessUGW.disConnSocket();
                    mStartCB.execute(false, cmd.mErrinfo, "", -1, -1);
                    return;
                }

                // Missing ports keep their previous values, 0 on a fresh instance.
                for(LTParam param : cmd.mParams){
                    if(param.mName.equals("SRTPort")){
                        mSRTPort = (int)param.mVal;
                    } else if(param.mName.equals("SRTBackPort")){
                        mSRTBackPort = (int)param.mVal;
                    }
                }

                mbStarted = true;
                mStartCB.execute(true, "", mUGWAddr, mSRTPort, mSRTBackPort);
            }
        }, mTallyCB, new LTCMDCBIF() {
            @Override
            public void execute(LTSessCMD cmd) {
                if(!cmd.mRslt.equals("SUCC")){
                    mStartCB.execute(false, cmd.mErrinfo, mUGWAddr, mSRTPort, mSRTBackPort);
                    return;
                }

                for(LTParam param : cmd.mParams){
                    if(param.mName.equals("SRTPort")){
                        mSRTPort = (int)param.mVal;
                    } else if(param.mName.equals("SRTBackPort")){
                        mSRTBackPort = (int)param.mVal;
                    }
                }

                mStartCB.execute(true, "Recv ParamChg", mUGWAddr, mSRTPort, mSRTBackPort);
            }
        });

    }
}
