/*
 * Plays a stream received over SRT: start() runs one background thread that registers this
 * connection with the shared SrtSender, connects, and polls for data until the connection is
 * closed or fails. When the first non-empty receive arrives, the thread asks the sender for the
 * video and audio ids, creates a StreamBuffer for each one present and reports the stream info.
 * Frames then come back through the listener callbacks, which fill those buffers once codec
 * configuration is known. close() is synchronized and runs its body only once, whether the
 * thread's cleanup or release() reaches it first.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.util.ArrayList;
import java.util.Collection;

class SrtConnection extends Connection implements SrtSender.SrtListener {

    private final String TAG = "SrtConnection";

    /**
     * Carries no data; it is thrown only to leave the receive thread's try block so that the
     * finally block picks the status and cleans up.
     */
    private static class SrtError extends Exception {
    }

    private enum SRT_STATE {
        ACTIVE,
        CLOSED,
    }

    private final SrtSender sender;
    /**
     * Volatile because close() can set it from the caller's thread while the sender thread polls
     * it between connect and each receive.
     */
    private volatile SRT_STATE mState;
    private Thread mSenderThread;
    /**
     * Starts at 1 so polling asks for little data until the stream ids are known, then is raised
     * to 50; being static, the value is shared by every instance.
     */
    private static int numChunks = 1;

    private Config mConfig;

    private StreamBuffer videoStream;
    private int videoPid;
    private int videoType;

    private StreamBuffer audioStream;
    private int audioPid;
    private int audioType;

    static class Config {
        int connectionId;
        String host;
        int port;
        String passphrase;
        int pbkeylen;
        int latency;
        int maxbw;
        String streamid;
    }

    /**
     * Does no network work; nothing is connected until start() is called.
     */
    SrtConnection(Config config) {
        sender = ConnectionManager.INSTANCE.getSrtSender();
        mState = SRT_STATE.ACTIVE;
        connectionId_ = config.connectionId;
        mConfig = config;
    }

    @Override
    void release() {
        close(SldpPlayer.STATUS.SUCCESS);
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        if (videoStream != null && videoStream.getStreamId() == streamId) {
            return videoStream;
        }
        if (audioStream != null && audioStream.getStreamId() == streamId) {
            return audioStream;
        }
        return null;
    }

    /**
     * The 420x242 size is a placeholder that setExtradata replaces once codec data arrives; video
     * always gets stream id 1 and a 90000 timescale.
     */
    private void initVideoStream() {
        videoStream = StreamBuffer.createVideoBuffer();
        videoStream.setTimescale(90000);
        videoStream.setConnectionId(connectionId_);
        videoStream.setStreamId(1);
        videoStream.setSize(new SldpPlayer.Size(420, 242));
        videoStream.setState(StreamBuffer.STATE.PLAY);
        videoStream.setStream("VIDEO");
    }

    /**
     * Audio always gets stream id 2, which getStreamByStreamId matches against.
     */
    private void initAudioStream() {
        audioStream = StreamBuffer.createAudioBuffer();
        audioStream.setTimescale(90000);
        audioStream.setConnectionId(connectionId_);
        audioStream.setStreamId(2);
        audioStream.setState(StreamBuffer.STATE.PLAY);
        audioStream.setStream("AUDIO");
    }

    /**
     * A null codecData leaves the buffer unchanged, so callers check getCodecData() again
     * afterwards to see whether configuration arrived.
     */
    private void setExtradata(StreamBuffer streamBuffer, CodecData codecData) {
        if (codecData != null) {
            streamBuffer.setCodecData(codecData);
            streamBuffer.setSize(
                new SldpPlayer.Size(codecData.getWidth(), codecData.getHeight()));
        }
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        ArrayList<StreamBuffer> streams = new ArrayList<>();
        if (videoStream != null) {
            streams.add(videoStream);
        }
        if (audioStream != null) {
            streams.add(audioStream);
        }
        return streams;
    }

    /**
     * Only the first call spawns a thread; later calls return at once, even after that thread has
     * finished.
     */
    void start() {
        if (mSenderThread != null)
            return;

        mSenderThread = new Thread() {
            @Override
            public void run() {
                // INITIALIZED is sent before the sender check, so a missing sender yields
                // INITIALIZED followed by DISCONNECTED with UNKNOWN_FAIL.
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.INITIALIZED,
                                    SldpPlayer.STATUS.SUCCESS);

                if (sender == null) {
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED,
                                        SldpPlayer.STATUS.UNKNOWN_FAIL);
                    return;
                }

                sender.addListener(connectionId_, SrtConnection.this);
                // One-element array used as an out parameter by the sender calls; the finally
                // block reads it to choose the disconnect status.
                int[] status = {0};
                try {
                    // Encryption is on only when the passphrase has 10 to 64 characters and
                    // pbkeylen is 16, 24 or 32; an 8-character passphrase with pbkeylen 16 gives
                    // use_crypto false, though the passphrase is still passed on.
                    boolean use_crypto = mConfig.passphrase != null &&
                                         mConfig.passphrase.length() >= 10 &&
                                         mConfig.passphrase.length() <= 64 &&
                                         (mConfig.pbkeylen == 16 ||
                                          mConfig.pbkeylen == 24 ||
                                          mConfig.pbkeylen == 32);

                    // An empty stream id or one longer than 512 characters is replaced with null.
                    String streamid = mConfig.streamid != null &&
                                      mConfig.streamid.length() > 0 &&
                                      mConfig.streamid.length() <= 512
                                      ? mConfig.streamid : null;
                    sender.register(connectionId_, 2 /* transtype */,
                                    use_crypto,
                                    mConfig.passphrase,
                                    mConfig.pbkeylen,
                                    mConfig.latency,
                                    mConfig.maxbw,
                                    streamid);

                    if (sender.srtConnect(connectionId_, mConfig.host, mConfig.port, status) == -1) {
                        throw new SrtError();
                    } else {
                        // close() may run while the connect call is in progress, so the state is
                        // checked again before reporting CONNECTED.
                        if (mState == SRT_STATE.CLOSED)
                            throw new SrtError();
                    }

                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED,
                                        SldpPlayer.STATUS.SUCCESS);

                    while (!isInterrupted()) {
                        if (mState == SRT_STATE.CLOSED)
                            break;

                        // -1 ends the loop through SrtError, 0 means no data yet and sleeps 100
                        // ms, and any positive size counts as data.
                        int size = sender.receive(connectionId_, numChunks, status);
                        if (size == -1) {
                            throw new SrtError();
                        } else if (size == 0) {
                            Thread.sleep(100);
                        } else {
                            // The ids are asked for only while both pids are zero; slot 0 holds
                            // video and slot 1 audio, and a zero pid means that track is absent,
                            // so if both stay zero the query repeats on the next non-empty
                            // receive.
                            if (videoPid == 0 && audioPid == 0) {
                                int[] pids = new int[2];
                                int[] types = new int[2];
                                sender.getActualIds(connectionId_, pids, types);
                                if (pids[0] > 0) {
                                    videoPid = pids[0];
                                    videoType = types[0];
                                    initVideoStream();
                                    Log.d(TAG, String.format("Has video stream pid=%d type=%d", videoPid, videoType));
                                }
                                if (pids[1] > 0) {
                                    audioPid = pids[1];
                                    audioType = types[1];
                                    initAudioStream();
                                    Log.d(TAG, String.format("Has audio stream pid=%d type=%d", audioPid, audioType));
                                }
                                if (videoPid > 0 || audioPid > 0) {
                                    onStreamInfoReceived();
                                    numChunks = 50;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that Thread.sleep cleared before the finally
                    // block runs.
                    Thread.currentThread().interrupt();
                } catch (SrtError e) {
                } finally {
                    SldpPlayer.STATUS error;
                    // Status 1, 2 and 3 become AUTH_FAIL, HANDSHAKE_FAIL and CONN_FAIL; any other
                    // value, including 0 left by a close during streaming, becomes UNKNOWN_FAIL.
                    switch (status[0]) {
                        case 1:
                            error = SldpPlayer.STATUS.AUTH_FAIL;
                            break;
                        case 2:
                            error = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                            break;
                        case 3:
                            error = SldpPlayer.STATUS.CONN_FAIL;
                            break;
                        default:
                            error = SldpPlayer.STATUS.UNKNOWN_FAIL;
                            break;
                    }
                    // If release() already closed the connection this does nothing, so
                    // DISCONNECTED is reported once; the SRT socket is closed before the
                    // connection is unregistered and the listener removed.
                    close(error);
                    sender.unregister(connectionId_);
                    sender.removeListener(connectionId_);
                }
            }
        };
        mSenderThread.start();
    }

    /**
     * Takes the sender from ConnectionManager again rather than using the field, and skips
     * srtClose when that is null.
     */
    private synchronized void close(SldpPlayer.STATUS status) {
        if (mState != SRT_STATE.CLOSED) {
            mState = SRT_STATE.CLOSED;
            SrtSender sender = ConnectionManager.INSTANCE.getSrtSender();
            if (sender != null) {
                sender.srtClose(connectionId_);
            }
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    /**
     * Type 0x1b takes record 0 and parses it as AVC; type 0x24 takes records 1, 2 and 3 as HEVC
     * VPS, SPS and PPS, but only when record 1 exists. Any other type leaves codec data unset.
     */
    private void getVideoConfigRecord(SrtSender sender) {
        switch (videoType) {
            case 0x1b:
                byte[] avcSeq = sender.getConfigRecord(connectionId_, 0);
                if (avcSeq != null) {
                    setExtradata(videoStream, CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, avcSeq));
                }
                break;
            case 0x24:
                byte[] hevcVps = sender.getConfigRecord(connectionId_, 1);
                if (hevcVps != null) {
                    byte[] hevcSps = sender.getConfigRecord(connectionId_, 2);
                    byte[] hevcPps = sender.getConfigRecord(connectionId_, 3);
                    setExtradata(videoStream, CodecData.newHevc(hevcVps, hevcSps, hevcPps));
                }
                break;
        }
    }

    /**
     * Record 4 is parsed as an AAC header; a null record leaves codec data unset so the next frame
     * tries again.
     */
    private void getAudioHeader(SrtSender sender) {
        byte[] audioHeader = sender.getConfigRecord(connectionId_, 4);
        if (audioHeader != null) {
            setExtradata(audioStream,
                CodecData.parseSeqHeader(MediaFormat.MIMETYPE_AUDIO_AAC, audioHeader));
        }
    }

    @Override
    public void processVideoMessage(byte[] data, long pts, long dts, boolean keyFrame) {

        // Frames that arrive before the ids have been read are dropped.
        if (videoStream == null)
            return;

        // Configuration is fetched on every frame until it succeeds, and frames are dropped until
        // then.
        if (videoStream.getCodecData() == null)
            getVideoConfigRecord(sender);

        if (videoStream.getCodecData() != null)
            videoStream.writeAvcFrame(pts, (int)dts, data, keyFrame);
    }

    @Override
    public void processAudioMessage(byte[] data, long pts) {
        if (audioStream == null)
            return;

        // Types 3 and 4 are written as MP3 with no configuration; type 0xF needs the AAC header
        // first; other types are dropped.
        switch (audioType) {
            case 3:
            case 4:
                audioStream.writeMp3Frame(pts, 0, data);
                break;
            case 0xF:
                if (audioStream.getCodecData() == null)
                    getAudioHeader(sender);
                if (audioStream.getCodecData() != null)
                    audioStream.writeAacFrame(pts, 0, data);
                break;
        }
    }

    @Override
    long getBytesRecv() {
        return 0;
    }

    @Override
    long getBytesSent() {
        return 0;
    }
}
