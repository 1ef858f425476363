/*
 * Keeps one TCP link to a server that exchanges JSON commands, one per line. connSocket starts a
 * connect loop on a cached pool that retries until it connects or disConnSocket is called, then
 * starts a receive loop that parses each line and lets the command's doProcess call the callbacks
 * held in the public mCmd fields. Writes and the socket close all go through one single-thread
 * executor, so they happen in call order. The volatile flags are shared by caller, connect and
 * receive threads and decide when a lost link is reconnected.
 */
package com.cyrafen.ltanytalk.socket;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LTSessClient {
    private static final String TAG = "LTSessClient";

    private Socket mSocket = null;
    /**
     * True from a successful connect until disconnect or a lost link; clearing it ends the receive
     * loop.
     */
    private volatile boolean mIsConned = false;
    private volatile boolean mIsConning = false;
    /**
     * Set by disConnSocket; ends the connect loop and keeps the receive loop from reconnecting.
     */
    private volatile boolean mIsToClose = false;
    /**
     * True while reconnecting after a lost link, which keeps failed attempts from reaching
     * mSockCBIF; cleared by the next success.
     */
    private volatile boolean mIsAutoReConn = false;

    private String mSvrAddr = "";
    private int    mSvrPort = -1;

    private PrintWriter   mSendHandle;
    private BufferedReader mRecvHandle;
    private LTSockConnCBIF mSockCBIF;
    private ExecutorService mExecutorService = Executors.newCachedThreadPool(); // 使用线程池
    private ExecutorService mSendService = Executors.newSingleThreadExecutor(); // 发送与关闭按顺序执行

    /**
     * Read by the command subclasses' doProcess on the receive thread and replaced by each
     * connCMD, loginCMD or unLoginCMD call.
     */
    public LTCMDCBIF mCmdLoginCBIF;
    public LTCMDCBIF mCmdUnLoginCBIF;
    public LTCMDCBIF mCmdConnCBIF;
    public LTTallyCBIF mCmdTallyCBIF;
    public LTCMDCBIF   mCmdParamChgCBIF;

    //连接"服务器"接口
    public synchronized boolean connSocket(String strAddr, int port, LTSockConnCBIF sockCBIF){
        // Fails only for an empty address or port -1; otherwise returns true even when no new
        // connect starts.
        if(strAddr.isEmpty() || port==-1){

            return false;
        }

        // While connected or connecting the old address, port and callback stay; synchronized
        // keeps two callers from both passing this check and starting two connect loops.
        if(!mIsConned && !mIsConning) {
            mSvrAddr = strAddr;
            mSvrPort = port;
            mSockCBIF = sockCBIF;
            mIsToClose = false;
            mIsConning = true;

            mExecutorService.execute(new connectThread());
        }

        return true;
    }

    /**
     * Clears mIsConned so the receive loop exits and sets mIsToClose so no loop reconnects. The
     * close is queued on mSendService behind earlier sends, so a message queued just before, like
     * the UnLogin in LTSessMgr.stop, is written first; only the socket current at call time is
     * closed.
     */
    public void disConnSocket(){
        mIsToClose = true;
        mIsConned = false;

        final Socket socket = mSocket;
        mSendService.execute(() -> {
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException ioE){
                ioE.printStackTrace();
            }
        }
        });
    }

    /**
     * No connection check: a message queued before any connect finds no writer and is dropped. The
     * callback is stored before the send is queued so even a fast reply finds it.
     */
    public boolean connCMD(String strDevID, LTCMDCBIF cmdCBIF){
        LTSessConnCMD connCmd = (LTSessConnCMD) LTSessCMD.createCMDByName("Conn", this);
        if(connCmd == null){

            return false;
        }

        String strPVendor = Build.BRAND;// android.os.Build 硬件制造商
        String strPMode   = Build.MODEL;
        String strPOS = "Android";
        strPOS += " ";
        // PhoneOS becomes "Android" plus the release, e.g. "Android 11".
        strPOS += Build.VERSION.RELEASE;  //android.os.Build.VERSION 操作系统版本

        mCmdConnCBIF = cmdCBIF;

        connCmd.mParams.add(new LTParam("DevID", strDevID));
        connCmd.mParams.add(new LTParam("PhoneVendor", strPVendor));
        connCmd.mParams.add(new LTParam("PhoneMode", strPMode));
        connCmd.mParams.add(new LTParam("PhoneOS", strPOS));

        sendMsg(connCmd.genCMDMsg());
        return true;
    }

    /**
     * Stores three callbacks used by later incoming messages: the Login reply, Tally messages and
     * ParamChg messages.
     */
    public boolean loginCMD(String strDevID, String strValidCode, String strNickName,
                            LTCMDCBIF loginCBIF, LTTallyCBIF tallyCBIF, LTCMDCBIF paramCBIF){
        LTSessLoginCMD loginCmd = (LTSessLoginCMD) LTSessCMD.createCMDByName("Login", this);
        if(loginCmd == null){

            return false;
        }

        mCmdLoginCBIF = loginCBIF;
        mCmdTallyCBIF = tallyCBIF;
        mCmdParamChgCBIF  = paramCBIF;

        loginCmd.mParams.add(new LTParam("DevID", strDevID));
        loginCmd.mParams.add(new LTParam("NickName", strNickName));
        loginCmd.mParams.add(new LTParam("ValidCode", strValidCode));

        sendMsg(loginCmd.genCMDMsg());

        return true;
    }

    public boolean unLoginCMD(String strDevID, String strNickName, LTCMDCBIF cmdCBIF){
        LTSessUnLoginCMD unLoginCmd = (LTSessUnLoginCMD) LTSessCMD.createCMDByName("UnLogin", this);
        if(unLoginCmd == null){

            return false;
        }

        mCmdUnLoginCBIF = cmdCBIF;

        unLoginCmd.mParams.add(new LTParam("DevID", strDevID));
        unLoginCmd.mParams.add(new LTParam("NickName", strNickName));

        sendMsg(unLoginCmd.genCMDMsg());
        return true;
    }

    public boolean updateStatusInfo(SAppInfo statInfo){
        // Refused while not connected; otherwise sends NickName, VideoSize and Bitrate without
        // waiting for any reply.
        if(!mIsConned){
            return false;
        }

        LTSessAppInfo appInfoCmd = (LTSessAppInfo)LTSessCMD.createCMDByName("AppStatus", this);
        if(appInfoCmd == null){
            return false;
        }

        appInfoCmd.mParams.add(new LTParam("NickName", statInfo.NickName));
        appInfoCmd.mParams.add(new LTParam("VideoSize", statInfo.VideoSize));
        appInfoCmd.mParams.add(new LTParam("Bitrate", statInfo.Bitrate));

        sendMsg(appInfoCmd.genCMDMsg());
        return true;
    }

    /**
     * Sends the avatar file from external storage, base64-encoded, in one AppUpdHeadPic line. A
     * missing file returns true with nothing sent; an empty file, one over 10 MiB (10,485,760
     * bytes), a read error or an API level below 26 returns false.
     */
    public boolean updateHeadPic(Context curContext, String strNickName){
        File file = new File(Environment.getExternalStorageDirectory(), "anyTalk_avatar.jpg");
        if(file.exists()){
            try{
                int iDataSize = (int)file.length();
                if(iDataSize <= 0
                    || iDataSize > 10*1024*1024){

                    return false;
                }

                byte[] btArr = new byte[iDataSize];
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.read(btArr);
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final Base64.Encoder encoder = Base64.getEncoder();
                    String retBase64 = encoder.encodeToString(btArr);
                    System.out.println(retBase64);

                    LTSessUpdHeadPic updPicCmd = (LTSessUpdHeadPic)LTSessCMD.createCMDByName("AppUpdHeadPic", this);
                    if(updPicCmd == null){

                        return false;
                    }

                    updPicCmd.mParams.add(new LTParam("NickName", strNickName));
                    // DataSize counts raw bytes, not base64 characters: a 3000-byte file gives
                    // 4000 characters in Data.
                    updPicCmd.mParams.add(new LTParam("DataSize", iDataSize));
                    updPicCmd.mParams.add(new LTParam("PicSuffix", "jpg"));
                    updPicCmd.mParams.add(new LTParam("Data", retBase64));

                    sendMsg(updPicCmd.genCMDMsg());
                } else {
                    return false;
                }
            } catch (FileNotFoundException nFileFe){
                nFileFe.printStackTrace();
                return false;
            } catch (IOException ioE){
                ioE.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * 发送消息
     */
    private void sendMsg(String msg) {
        // The single-thread executor writes messages one at a time in call order, so lines never
        // interleave.
        mSendService.execute(new sendThread(msg));
    }

    /**
     * 处理接收到的消息
     */
    private void parserMsg(String msg) {
        // Runs on the receive thread, so every callback reached through doProcess runs there too
        // and delays the next read until it returns; unknown or unparsable lines are dropped.
        LTSessCMD sessCMD = LTSessCMD.createCMDByJson(msg, this);
        if(sessCMD == null){

            return;
        }

        sessCMD.doProcess();
    }

    // 连接线程
    private class connectThread implements Runnable {

        /**
         * Each attempt closes the previous socket, connects with a 5000 ms timeout and opens UTF-8
         * reader and writer before reporting success and starting a recvThread. A failure is
         * reported only when not auto-reconnecting, then the loop waits 2000 ms before retrying.
         */
        @Override
        public void run() {
            mIsConning = true;
            while(!mIsConned && !mIsToClose) {
                try {
                    if(mSocket != null) {
                        mSocket.close(); //重连前关闭旧连接
                    }
                    mSocket = new Socket();
                    mSocket.connect(new InetSocketAddress(mSvrAddr,mSvrPort), 5000);

                    mSendHandle = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8")),
                            true);
                    mRecvHandle = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));

                    mIsConned = true;
                    mIsConning = false;
                    // After an automatic reconnect this runs again, so LTSessMgr's handler resends
                    // Conn or Login on the new link.
                    mSockCBIF.execute(true, "已连接: " + mSvrAddr + ":" + mSvrPort);
                    mIsAutoReConn = false;

                    mExecutorService.execute(new recvThread());
                } catch (Exception e) {
                    String strInfo = mSvrAddr + ":" + mSvrPort + "未能连接上,正在重新连接...";
                    if(!mIsAutoReConn) {
                        mSockCBIF.execute(false, strInfo);
                    }

                    Log.e(TAG, strInfo);
                    try {
                        if(mSocket != null) {
                            mSocket.close();
                        }

                        Thread.sleep(2000); //休眠2000毫秒
                    } catch (InterruptedException | IOException ex) {
                        ex.printStackTrace();
                    }

                    mIsConned = false;
                }
            }
            mIsConning = false;
        }
    }

    // 发送消息线程
    private class sendThread implements Runnable {

        private String msg;

        sendThread(String msg) {
            this.msg = msg;
        }

        /**
         * Messages queued while mSendHandle is null are discarded, not kept for a later
         * connection.
         */
        @Override
        public void run() {
            if (mSendHandle != null) {
                mSendHandle.println(msg);
            }
        }
    }

    // 接收消息线程
    private class recvThread implements Runnable {

        /**
         * readLine returns null at end of stream. The counter is compared before it is
         * incremented, so the 22nd consecutive null (21 > 20) starts a reconnect unless closing.
         * An IOException, including a read broken by disConnSocket closing the socket, ends the
         * loop and reconnects under the same condition.
         */
        @Override
        public void run() {
           int    iEmptyNums = 0;

            while(mIsConned){
                try {
                    String strMsg = mRecvHandle.readLine(); //每条消息以\r\n结尾
                    if(strMsg == null){

                        if(iEmptyNums++ > 20) {
                            if(!mIsToClose) {
                                mIsConned = false;
                                mIsAutoReConn = true;

                                mExecutorService.execute(new connectThread());
                            }
                        }

                        continue;
                    }

                    parserMsg(strMsg);
                    // Reset only after a real line, so only consecutive nulls count.
                    iEmptyNums = 0;
                } catch (IOException e) {
                    Log.e(TAG, "receiveMsg: ");
                    e.printStackTrace();

                    if(!mIsToClose) {
                        mIsConned = false;
                        mIsAutoReConn = true;

                        mExecutorService.execute(new connectThread());
                    }
                    break;
                }
            }
        }
    }
}
