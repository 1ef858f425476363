/*
 * A process-wide registry that turns stream URIs into playback connections, gives each an integer
 * id, and drives the TCP-based ones from one background selector thread. createConnection sends
 * SRT URIs to createSrtConnection and all others to createTcpConnection, which builds a config,
 * records the connection in three id-keyed maps, starts the thread and queues the connection to be
 * connected there. Each loop round selects for up to 250 ms, dispatches ready keys to their
 * TcpConnection, then runs throttled passes for pending connects, idle senders, batched
 * play/cancel commands and inactivity. Releasing the last connection stops the thread.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    /**
     * Null whenever no loop is running: startConnectionThread checks it so only one loop runs, and
     * stopConnectionThread resets it so a later connection can start a new thread.
     */
    private Thread connectionThread;

    /**
     * The only instance, since the constructor is private.
     */
    static final ConnectionManager INSTANCE = new ConnectionManager();

    /**
     * Default returned by getUserAgent until setUserAgent replaces it.
     */
    private String userAgent = "SLDPLib/1.0.16";

    /**
     * connectionMap, clientMap and listenerMap are filled under the same id when a connection is
     * created and emptied together in releaseConnection; concurrent maps because caller threads
     * and the selector thread both read them.
     */
    private Map<Integer, Connection> connectionMap = new ConcurrentHashMap<>();
    private Map<Integer, StreamListener> clientMap = new ConcurrentHashMap<>();
    private Map<Integer, SldpPlayer.PlayerListener> listenerMap = new ConcurrentHashMap<>();
    /**
     * TCP connections that still need connect(); filled by createTcpConnection and drained on the
     * selector thread at most every 500 ms.
     */
    private Queue<TcpConnection> connectionQueue = new ConcurrentLinkedQueue<>();
    /**
     * playMap and cancelMap are plain HashMaps, so they are only touched while holding this
     * object's monitor: playStream, cancelStream, processWaitingCommands and releaseConnection.
     */
    private Map<Integer, Vector<Connection.PlayRequest> > playMap = new HashMap<>();
    private Map<Integer, Vector<Integer> > cancelMap = new HashMap<>();

    /**
     * Opened once in the constructor and handed out through getSelector; the loop treats every
     * key's attachment as a TcpConnection.
     */
    private Selector selector;
    /**
     * The four timestamps record, in SystemClock.uptimeMillis, when each throttled pass last ran.
     */
    private long lastWaitingConnectsCheckTime;
    private long lastWaitingSendersCheckTime;
    private long lastWaitingCommandsCheckTime;
    private long lastInactivityCheckTime;

    /**
     * Pre-incremented for every new connection, so the first id handed out is 1000001.
     */
    private int connectionIdCounter = 1000000;

    /**
     * Created by the first SRT connection and kept for later ones; stays null until its startup
     * succeeds.
     */
    private SrtSender mSrtSender;

    private ConnectionManager() {
        try {
            // If opening fails the stack trace is printed and selector stays null.
            this.selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startConnectionThread() {
        if (this.connectionThread != null) {
            return;
        }
        // Timers restart from now so the first passes of a new thread are not driven by timestamps
        // left from an earlier one.
        resetTimers();
        this.connectionThread = new Thread() {
            @Override
            public void run() {
                Log.v(TAG, "connectionThread started");
                try {
                    while (!isInterrupted()) {
                        // The 250 ms timeout bounds how long the timed passes below can wait when
                        // no I/O is ready; selector.wakeup() in createTcpConnection and an
                        // interrupt from stopConnectionThread both end the wait early.
                        selector.select(250);
                        for (SelectionKey k: selector.selectedKeys()) {
                            if (!k.isValid()) {
                                continue;
                            }
                            k.readyOps();
                            TcpConnection connection = (TcpConnection)k.attachment();
                            if (connection == null) {
                                Log.e(TAG, "connection is null");
                                break;
                            }
                            connection.processEvent(k);
                        }
                        // NIO never removes handled keys from the selected set itself; without
                        // this clear the same keys would be dispatched again next round.
                        selector.selectedKeys().clear();
                        long now = SystemClock.uptimeMillis();
                        processWaitingConnects(now);
                        processWaitingSenders(now);
                        processWaitingCommands(now);
                        processTimeout(now);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "connectionThread failed");
                }
            }
        };
        this.connectionThread.start();
    }

    private void resetTimers() {
        long now = SystemClock.uptimeMillis();
        this.lastWaitingConnectsCheckTime = now;
        this.lastWaitingSendersCheckTime = now;
        this.lastWaitingCommandsCheckTime = now;
        this.lastInactivityCheckTime = now;
    }

    /**
     * Runs at most every 500 ms and drains the whole queue. Example: a connection queued at t=100
     * after a pass at t=0 is connected in the first loop round at or after t=500.
     */
    private void processWaitingConnects(long now) throws IOException {
        long elapsed = now - this.lastWaitingConnectsCheckTime;
        final long CHECK_INTERVAL = 500;
        if (elapsed < CHECK_INTERVAL) {
            return;
        }
        this.lastWaitingConnectsCheckTime = now;
        while (true) {
            TcpConnection connection = this.connectionQueue.poll();
            if (connection == null) {
                break;
            }
            connection.connect();
        }
    }

    /**
     * At most every 200 ms, calls onSend on each valid key's connection whose
     * getSendBufferRemaining() is 0; connections that still have bytes pending are skipped.
     */
    private void processWaitingSenders(long now) {
        long elapsed = now - this.lastWaitingSendersCheckTime;
        final long CHECK_INTERVAL = 200;
        if (elapsed < CHECK_INTERVAL) {
            return;
        }
        for (SelectionKey k: this.selector.keys()) {
            if (!k.isValid()) {
                continue;
            }
            TcpConnection connection = (TcpConnection)k.attachment();
            if (connection == null) {
                Log.e(TAG, "null connection");
                continue;
            }

            if (connection.getSendBufferRemaining() != 0) {
                continue;
            }

            connection.onSend();
        }
        this.lastWaitingSendersCheckTime = now;
    }

    /**
     * Synchronized so playStream, cancelStream and releaseConnection cannot change the HashMaps
     * during iteration. At most once a second, all batched play requests are applied, then all
     * cancels, on the selector thread; so a play and a cancel queued in the same second reach the
     * connection in that order.
     */
    private synchronized void processWaitingCommands(long now) {
        long elapsed = now - this.lastWaitingCommandsCheckTime;
        final long CHECK_INTERVAL = 1000;
        if (elapsed < CHECK_INTERVAL) {
            return;
        }
        this.lastWaitingCommandsCheckTime = now;

        if (this.playMap != null) {
            Iterator<Integer> it = this.playMap.keySet().iterator();
            while (it.hasNext()) {
                Integer connectionId = it.next();
                Connection connection = this.connectionMap.get(connectionId);
                if (connection != null) {
                    Vector<Connection.PlayRequest> vector = this.playMap.get(connectionId);
                    connection.playStreams(vector);
                }
            }
            // Entries whose id is no longer in connectionMap are discarded here together with the
            // applied ones.
            this.playMap.clear();
        }
        if (this.cancelMap != null) {
            Iterator<Integer> it = this.cancelMap.keySet().iterator();
            while (it.hasNext()) {
                Integer connectionId = it.next();
                Connection connection = this.connectionMap.get(connectionId);
                if (connection != null) {
                    Vector<Integer> vector = this.cancelMap.get(connectionId);
                    connection.cancelStreams(vector);
                }
            }
            this.cancelMap.clear();
        }
    }

    /**
     * Calls verifyInactivity on every registered connection once more than 2000 ms have passed
     * since the last check.
     */
    private void processTimeout(long now) {
        long elapsed = now - this.lastInactivityCheckTime;
        final long CHECK_INTERVAL = 2000;
        if (elapsed > CHECK_INTERVAL) {
            for (SelectionKey k: this.selector.keys()) {
                TcpConnection connection = (TcpConnection)k.attachment();
                if (connection == null) {
                    Log.e(TAG, "null connection");
                    continue;
                }
                connection.verifyInactivity();
            }
            this.lastInactivityCheckTime = now;
        }
    }

    /**
     * The interrupt makes a blocked select return and ends the loop at its next isInterrupted
     * check; join then waits for it. Calling this from the connection thread itself would leave
     * join waiting on its own thread.
     */
    private void stopConnectionThread() {
        if (this.connectionThread != null) {
            Log.v(TAG, "stop connectionThread");
            try {
                this.connectionThread.interrupt();
                this.connectionThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; the finally still clears the field so a
                // later connection starts a fresh thread.
                Thread.currentThread().interrupt();
            } finally {
                this.connectionThread = null;
            }
            Log.v(TAG, "connectionThread stopped");
        }
    }

    Selector getSelector() {
        return this.selector;
    }

    /**
     * Returns the new connection id, or -1 when the URI has no scheme, creation fails or any
     * exception is thrown. Only the SRT scheme takes the SRT path; every other scheme goes to
     * createTcpConnection, which rejects unsupported ones itself.
     */
    int createConnection(final StreamConfig streamConfig, final StreamListener client, final SldpPlayer.PlayerListener listener) {
        try {
            Uri uri = Uri.parse(streamConfig.uri);
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (SldpPlayer.findScheme(streamConfig.uri) != SldpPlayer.SCHEME.SRT) {
                    return createTcpConnection(streamConfig, client, listener);
                } else {
                    return createSrtConnection(streamConfig, client, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private int createTcpConnection(final StreamConfig streamConfig, final StreamListener client, final SldpPlayer.PlayerListener listener) {

        final String uri = streamConfig.uri;

        try {
            Uri u = Uri.parse(uri);

            String scheme = u.getScheme();
            if (scheme == null) {
                Log.e(TAG, "failed to parse scheme, uri=" + u);
                return -1;
            }

            String host = u.getHost();
            if (host == null) {
                Log.e(TAG, "failed to parse host, uri=" + u);
                return -1;
            }

            int port = u.getPort();

            TcpConnection.Config config = new TcpConnection.Config();
            config.connectionId = ++connectionIdCounter;
            config.host = host;
            config.port = (-1 == port) ? findDefaultPort(scheme): port;

            config.ssl = isSecure(scheme);

            TcpConnection conn;
            SldpPlayer.SCHEME schemeId = SldpPlayer.findScheme(uri);
            switch (schemeId) {
                case SLDP:
                    String[] refs = uri.split("/");
                    if (refs.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + u);
                        return -1;
                    }
                    config.app = refs[3];
                    for (int i = 4; i < refs.length - 1; ++i) {
                        config.app += "/" + refs[i];
                    }
                    config.stream = refs[refs.length - 1];

                    // The steady delay is the configured buffering time only when steady playback
                    // is requested, otherwise 0.
                    config.steadyDelayMs = streamConfig.steady ? streamConfig.bufferingMs: 0;

                    conn = new SldpConnection(config);
                    break;
                case RTMP:
                    // RTMP URIs are split into app and stream exactly as for SLDP above.
                    String[] rtmpRefs = uri.split("/");
                    if (rtmpRefs.length < 5) {
                        Log.e(TAG, "failed to get app & stream, uri=" + u);
                        return -1;
                    }
                    config.app = rtmpRefs[3];
                    for (int i = 4; i < rtmpRefs.length - 1; ++i) {
                        config.app += "/" + rtmpRefs[i];
                    }
                    config.stream = rtmpRefs[rtmpRefs.length - 1];

                    conn = new RtmpConnection(config);
                    break;
                case ICECAST:
                    String userInfo = u.getUserInfo();
                    if (userInfo != null) {
                        // Credentials are set only for exactly one colon: "user:pw" works, while
                        // "user" or "a:b:c" leaves both unset.
                        String[] userPass = userInfo.split(":");
                        if (userPass.length == 2) {
                            config.user = userPass[0];
                            config.pass = userPass[1];
                        }
                    }
                    config.stream = u.getPath().substring(1);
                    conn = new IcecastConnection(config);
                    break;
                default:
                    Log.e(TAG, "unsupported scheme=" + scheme);
                    return -1;
            }
            // Maps are filled before the connection is queued, so once the selector thread
            // connects it, every lookup by its id already resolves.
            this.connectionMap.put(Integer.valueOf(connectionIdCounter), conn);
            this.clientMap.put(Integer.valueOf(connectionIdCounter), client);
            this.listenerMap.put(Integer.valueOf(connectionIdCounter), listener);

            startConnectionThread();

            this.connectionQueue.add(conn);
            // Wakes a select in progress so the loop reaches processWaitingConnects sooner; the
            // connect still waits for that pass's 500 ms throttle.
            this.selector.wakeup();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    private int createSrtConnection(final StreamConfig streamConfig, final StreamListener client, final SldpPlayer.PlayerListener listener) {

        Uri u = null;
        try {
            // SRT startup runs once; on failure it is cleaned up and the field reset to null, so
            // the next SRT connection retries it.
            if (mSrtSender == null) {
                mSrtSender = new SrtSender();

                if (mSrtSender.srtStartup() == -1) {
                    mSrtSender.srtCleanup();
                    mSrtSender = null;
                    throw new Exception();
                }
            }

            u = Uri.parse(streamConfig.uri);

            String host = u.getHost();

            int port = u.getPort();
            // Unlike the TCP path, SRT has no default port: both host and an explicit port are
            // required.
            if (host == null || port == -1) {
                Log.e(TAG, "failed to parse srt host/port uri=" + u);
                throw new Exception();
            }

            SrtConnection.Config config = new SrtConnection.Config();
            config.connectionId = ++connectionIdCounter;
            config.host = host;
            config.port = port;
            config.passphrase = streamConfig.passphrase;
            config.pbkeylen = streamConfig.pbkeylen;
            config.latency = streamConfig.latency;
            config.maxbw = streamConfig.maxbw;
            config.streamid = streamConfig.streamid;
            SrtConnection conn = new SrtConnection(config);

            this.connectionMap.put(Integer.valueOf(connectionIdCounter), conn);
            this.clientMap.put(Integer.valueOf(connectionIdCounter), client);
            this.listenerMap.put(Integer.valueOf(connectionIdCounter), listener);

            // SRT connections are started directly and never queued to the selector, and this path
            // does not start the connection thread.
            conn.start();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return connectionIdCounter;
    }

    /**
     * Drops queued play and cancel requests before releasing the connection; these HashMap writes
     * hold the monitor used by processWaitingCommands.
     */
    void releaseConnection(int connectionId) {
        // Only the HashMap removals need the monitor; release and the concurrent-map removals run
        // outside it.
        synchronized (this) {
            if (this.playMap != null) {
                this.playMap.remove(connectionId);
            }
            if (this.cancelMap != null) {
                this.cancelMap.remove(connectionId);
            }
        }
        Connection connection = this.connectionMap.remove(connectionId);
        if (connection != null) {
            connection.release();
        }
        this.clientMap.remove(connectionId);
        this.listenerMap.remove(connectionId);
        // Counts SRT connections too, so the selector thread keeps running while any connection of
        // either kind exists.
        if (this.connectionMap.isEmpty()) {
            stopConnectionThread();
        }
    }

    /**
     * Requests for unknown ids are dropped; accepted ones are batched and applied by
     * processWaitingCommands within about a second.
     */
    synchronized void playStream(int connectionId, Connection.PlayRequest req) {
        if (!this.connectionMap.containsKey(connectionId)) {
            return;
        }
        if (!this.playMap.containsKey(connectionId)) {
            this.playMap.put(connectionId, new Vector<Connection.PlayRequest>());
        }
        this.playMap.get(connectionId).add(req);
    }

    /**
     * Same batching as playStream, applied after the play batch of the same pass.
     */
    synchronized void cancelStream(int connectionId, int streamId) {
        if (!this.connectionMap.containsKey(connectionId)) {
            return;
        }
        if (!this.cancelMap.containsKey(connectionId)) {
            this.cancelMap.put(connectionId, new Vector<Integer>());
        }
        this.cancelMap.get(connectionId).add(streamId);
    }

    /**
     * Unlike playStream, the requests are applied at once on the caller's thread instead of being
     * batched.
     */
    synchronized void playStreams(int connectionId, Vector<Connection.PlayRequest> requests) {
        if (!this.connectionMap.containsKey(connectionId)) {
            return;
        }
        Connection connection = this.connectionMap.get(connectionId);
        if (connection != null) {
            connection.playStreams(requests);
        }
    }

    /**
     * No null checks: an unknown connection id or stream id throws NullPointerException, so
     * callers must pass live ids.
     */
    SldpPlayer.STREAM_TYPE getStreamType(int connectionId, int streamId) {
        return this.connectionMap.get(connectionId).getStreamByStreamId(streamId).getType();
    }

    Collection<StreamBuffer> getStreamInfo(int connectionId) {
        return this.connectionMap.get(connectionId).getStreamInfo();
    }

    /**
     * Returns 0 for an unknown or released id instead of failing; getBytesRecv does the same.
     */
    long getBytesSent(int connectionId) {
        Connection connection = this.connectionMap.get(connectionId);
        if (connection == null) {
            return 0;
        }
        return connection.getBytesSent();
    }

    long getBytesRecv(int connectionId) {
        Connection connection = this.connectionMap.get(connectionId);
        if (connection == null) {
            return 0;
        }
        return connection.getBytesRecv();
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return this.userAgent;
    }

    StreamListener getStreamListener(int connectionId) {
        return this.clientMap.get(connectionId);
    }

    /**
     * The callback is posted to the listener's Handler, so it runs on that Handler's thread rather
     * than the caller's; without a listener or Handler the change is only logged.
     */
    void notifyOnStateChange(int connectionId, final SldpPlayer.CONNECTION_STATE state, final SldpPlayer.STATUS status, final JSONObject info) {
        Log.d(TAG, String.format("onConnectionStateChanged: id=%d state=%s status=%s", connectionId, state, status));
        final SldpPlayer.PlayerListener listener = this.listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler h = listener.getHandler();
        if (h == null) {
            return;
        }
        final int finalConnectionId = connectionId;
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(finalConnectionId, state, status, info);
            }
        });
    }

    /**
     * Same delivery rule as notifyOnStateChange: posted to the listener's Handler, dropped if
     * either is missing.
     */
    void onIcyMeta(int connectionId, final byte[] meta) {
        final SldpPlayer.PlayerListener listener = this.listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler h = listener.getHandler();
        if (h == null) {
            return;
        }
        final int finalConnectionId = connectionId;
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onIcyMeta(finalConnectionId, meta);
            }
        });
    }

    /**
     * Same delivery rule as notifyOnStateChange, for RTMP metadata.
     */
    void onRtmpMeta(int connectionId, final JSONObject metadata) {
        final SldpPlayer.PlayerListener listener = this.listenerMap.get(connectionId);
        if (listener == null) {
            return;
        }
        Handler h = listener.getHandler();
        if (h == null) {
            return;
        }
        final int finalConnectionId = connectionId;
        h.post(new Runnable() {
            @Override
            public void run() {
                listener.onRtmpMeta(finalConnectionId, metadata);
            }
        });
    }

    private static boolean isSecure(String scheme) {
        // Case-insensitive; any scheme outside these four yields a plain connection.
        return scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("sldps") || scheme.equalsIgnoreCase("wss") || scheme.equalsIgnoreCase("rtmps");
    }

    private static int findDefaultPort(String scheme) {
        // Case-insensitive lookup; "http" maps to 8000, not 80, and any scheme not listed returns
        // -1.
        if (scheme.equalsIgnoreCase("http")) {
            return 8000;
        }
        if (scheme.equalsIgnoreCase("https")) {
            return 443;
        }
        if (scheme.equalsIgnoreCase("sldps")) {
            return 443;
        }
        if (scheme.equalsIgnoreCase("sldp")) {
            return 80;
        }
        if (scheme.equalsIgnoreCase("ws")) {
            return 80;
        }
        if (scheme.equalsIgnoreCase("wss")) {
            return 443;
        }
        if (scheme.equalsIgnoreCase("rtmp")) {
            return 1935;
        }
        if (scheme.equalsIgnoreCase("rtmps")) {
            return 443;
        }
        return -1;
    }

    /**
     * Null until an SRT connection has started the library successfully.
     */
    SrtSender getSrtSender() {
        return mSrtSender;
    }
}
