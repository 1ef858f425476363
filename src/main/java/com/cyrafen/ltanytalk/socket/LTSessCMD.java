/*
 * Base class for protocol commands, each carried as one JSON line with CMD, VER and Params, plus
 * Rslt and ErrInfo on received messages. Outgoing commands come from createCMDByName, get their
 * values in mParams and are serialized by genCMDMsg. Incoming lines go through createCMDByJson,
 * which picks the subclass by name and copies a fixed set of Params keys; LTSessClient then calls
 * doProcess, which subclasses use to hand the command to a callback stored on the client.
 */
package com.cyrafen.ltanytalk.socket;

import android.util.Log;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话命令基类
 */
public abstract class LTSessCMD {
    private static final String TAG = "LTSessCMD";
    public static final String RSLT_SUCC = "SUCC";
    public static final String RSLT_FAIL = "FAIL";

    protected LTSessClient mSessClient;
    protected LTCMDCBIF mCBIFfun;
    protected String    mCMDName = "";
    protected int       mVer     = 1;
    /**
     * Set only by createCMDByJson through optString, so both are an empty string, never null, when
     * the key is missing.
     */
    protected String    mRslt     = "";
    protected String    mErrinfo = "";
    /**
     * Written into Params in order; a repeated name keeps its last value because JSONObject.put
     * replaces the key.
     */
    protected Vector<LTParam> mParams = new Vector<>();

    public LTSessCMD(LTSessClient sessClient){
        mSessClient = sessClient;
    }

    public abstract void doProcess();

    /**
     * Produces {"CMD":...,"VER":...,"Params":{...}} plus CR LF, and never writes Rslt or ErrInfo.
     * If a put throws, the error is logged and an empty string is returned, because strMsg is only
     * assigned once the object is complete.
     */
    public String genCMDMsg(){
        String strMsg = "";
        try {
            JSONObject jsonInfo = new JSONObject();
            jsonInfo.put("CMD", mCMDName);
            jsonInfo.put("VER", mVer);

            JSONObject jsonParams = new JSONObject();

            for(LTParam param : mParams) {
                jsonParams.put(param.mName, param.mVal);
            }

            jsonInfo.put("Params", jsonParams);
            strMsg = jsonInfo.toString();

            // CR LF ends the message, the same line framing that recvThread's readLine splits on.
            strMsg += (char)0x0D;
            strMsg += (char)0x0A;
        } catch (JSONException jsonE){
            Log.e(TAG, "genConnJson:" + jsonE.getMessage());
        }

        return strMsg;
    }

    /**
     * Exact, case-sensitive match on the wire name; an unknown name such as "conn" returns null,
     * which every caller treats as nothing to send or process.
     */
    public static final LTSessCMD createCMDByName(String strCMD, LTSessClient session){
        LTSessCMD cmd = null;

        if (strCMD.equals("Conn")){
            cmd = new LTSessConnCMD(session);
        } else if (strCMD.equals("Login")){
            cmd = new LTSessLoginCMD(session);
        } else if (strCMD.equals("UnLogin")){
            cmd = new LTSessUnLoginCMD(session);
        } else if (strCMD.equals("Tally")){
            cmd = new LTSessTallyCMD(session);
        } else if (strCMD.equals("ParamChg")){
            cmd = new LTSessParamChgCMD(session);
        } else if (strCMD.equals("AppStatus")){
            cmd = new LTSessAppInfo(session);
        } else if (strCMD.equals("AppUpdHeadPic")){
            cmd = new LTSessUpdHeadPic(session);
        } else {
            cmd = null;
        }

        return cmd;
    }

    /**
     * Returns null for an empty line, a line that is not a JSON object, or an unknown name. If
     * Params is missing, getJSONObject throws after VER, Rslt and ErrInfo were copied, and the
     * command is still returned without params.
     */
    public static final LTSessCMD createCMDByJson(String jsonStr, LTSessClient session){
        if(jsonStr.isEmpty()){
            return null;
        }

        LTSessCMD cmd = null;

        try {
            JSONObject jsonInfo = new JSONObject(jsonStr);

            // optString gives "" for a missing key, so {"RSP":"Login",...} still yields an
            // LTSessLoginCMD.
            String strCMDName = jsonInfo.optString("CMD");
            if(strCMDName.isEmpty()){
                strCMDName = jsonInfo.optString("RSP");
            }
            cmd = LTSessCMD.createCMDByName(strCMDName, session);
            if(cmd == null){
                return null;
            }

            cmd.mVer = jsonInfo.optInt("VER");
            cmd.mRslt = jsonInfo.optString("Rslt");
            cmd.mErrinfo = jsonInfo.optString("ErrInfo");
            JSONObject paramsInfo = jsonInfo.getJSONObject("Params");

            if(paramsInfo != null){
               // Only the listed keys are copied and anything else is dropped; strings are skipped
               // when empty and kept as String, ports are kept as Integer so LTSessMgr can cast
               // mVal.
               String strval = paramsInfo.optString("DevID");
               if(!strval.isEmpty()) {
                   cmd.mParams.add(new LTParam("DevID", strval));
               }

               strval = paramsInfo.optString("Name");
               if(!strval.isEmpty()) {
                   cmd.mParams.add(new LTParam("Name", strval));
               }

                strval = paramsInfo.optString("DevType");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("DevType", strval));
                }

                strval = paramsInfo.optString("CustomName");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("CustomName", strval));
                }

                strval = paramsInfo.optString("Addr");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("Addr", strval));
                }

                // optInt returns -1 for a missing or non-numeric value, so neither adds a param,
                // while a numeric string such as "7000" is stored as 7000.
                int ival = paramsInfo.optInt("UGWPort", -1);
                if(ival != -1) {
                    cmd.mParams.add(new LTParam("UGWPort", ival));
                }

                ival = paramsInfo.optInt("SRTPort", -1);
                if(ival != -1) {
                    cmd.mParams.add(new LTParam("SRTPort", ival));
                }

                ival = paramsInfo.optInt("SRTBackPort", -1);
                if(ival != -1) {
                    cmd.mParams.add(new LTParam("SRTBackPort", ival));
                }

                strval = paramsInfo.optString("UpdDate");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("UpdDate", strval));
                }

                strval = paramsInfo.optString("NickName");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("NickName", strval));
                }

                strval = paramsInfo.optString("TallyState");
                if(!strval.isEmpty()) {
                    cmd.mParams.add(new LTParam("TallyState", strval));
                }
            }
        } catch (JSONException jsonE){
            jsonE.printStackTrace();
        }

        return cmd;
    }

    public void setCBIF(LTCMDCBIF cmdCBIF){
        mCBIFfun = cmdCBIF;
    }
}
