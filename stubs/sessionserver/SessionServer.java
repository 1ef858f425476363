/*
 * Stand-in for the DM server and the live gateway (LGW) that LTSessMgr talks to, which can't be had here.
 * Loopback only. It speaks the protocol of LTSessCMD: one JSON object a message, ended by CR LF,
 * {"CMD" or "RSP": name, "VER": 1, "Rslt": "SUCC" | "FAIL", "ErrInfo": text, "Params": {...}}.
 *
 * DM (port 7070):   Conn  -> RSP Conn  {Addr, UGWPort}
 * gateway (gwport): Login -> RSP Login {SRTPort, SRTBackPort}, or FAIL when DevID / ValidCode don't match;
 *                   UnLogin -> RSP UnLogin; AppStatus is kept; AppUpdHeadPic is kept and its picture written
 *                   to <picdir>/<devid>.<PicSuffix>.
 * A line on standard input (or push(line)) sends to the logged-in device:
 *     Tally PGM | PVW | Default | Default_HighBitRate
 *     ParamChg <SRTPort> <SRTBackPort>
 *
 * java sessionserver.SessionServer [--dev ID] [--code CODE] [--gwport N] [--srtport N] [--srtbackport N] [--picdir DIR]
 */
package sessionserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionServer {
    public static final int DM_PORT = 7070;
    public static final String ADDR = "127.0.0.1";

    private final String mDevID;
    private final String mCode;
    private final int mGWPort;
    private final File mPicDir;
    private volatile int mSRTPort;
    private volatile int mSRTBackPort;

    private ServerSocket mDMSock;
    private ServerSocket mGWSock;
    private final Set<Socket> mConns = ConcurrentHashMap.newKeySet();
    private volatile Socket mLogged;
    private final Map<String, JSONObject> mLast = new ConcurrentHashMap<>();

    public SessionServer(String devID, String code, int gwPort, int srtPort, int srtBackPort, File picDir) {
        mDevID = devID;
        mCode = code;
        mGWPort = gwPort;
        mSRTPort = srtPort;
        mSRTBackPort = srtBackPort;
        mPicDir = picDir;
    }

    public void start() throws IOException {
        mDMSock = listen(DM_PORT);
        mGWSock = listen(mGWPort);
        accept(mDMSock);
        accept(mGWSock);
    }

    public void stop() {
        close(mDMSock);
        close(mGWSock);
        for (Socket s : mConns) {
            close(s);
        }
        mLogged = null;
    }

    /** The last message received under this CMD name (Conn, Login, UnLogin, AppStatus, AppUpdHeadPic), or null. */
    public JSONObject lastReceived(String cmd) {
        return mLast.get(cmd);
    }

    /** Sends "Tally <state>" or "ParamChg <SRTPort> <SRTBackPort>" to the logged-in device; false if none or not understood. */
    public boolean push(String line) {
        String[] w = line.trim().split("\\s+");
        Socket s = mLogged;
        if (s == null) {
            return false;
        }
        try {
            JSONObject params = new JSONObject();
            if (w.length == 2 && w[0].equals("Tally")) {
                params.put("TallyState", w[1]);
            } else if (w.length == 3 && w[0].equals("ParamChg")) {
                mSRTPort = Integer.parseInt(w[1]);
                mSRTBackPort = Integer.parseInt(w[2]);
                params.put("SRTPort", mSRTPort);
                params.put("SRTBackPort", mSRTBackPort);
            } else {
                return false;
            }
            send(s, msg("CMD", w[0], "SUCC", "", params));
            return true;
        } catch (JSONException | NumberFormatException | IOException e) {
            return false;
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(ADDR), port));
        return ss;
    }

    private void accept(ServerSocket ss) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    mConns.add(s);
                    Thread r = new Thread(() -> serve(s));
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    handle(s, new JSONObject(line));
                }
            }
        } catch (IOException | JSONException e) {
            System.out.println("connection: " + e.getMessage());
        } finally {
            if (mLogged == s) {
                mLogged = null;
            }
            mConns.remove(s);
            close(s);
        }
    }

    private void handle(Socket s, JSONObject m) throws IOException, JSONException {
        String cmd = m.optString("CMD");
        JSONObject p = m.optJSONObject("Params");
        if (p == null) {
            p = new JSONObject();
        }
        mLast.put(cmd, m);
        System.out.println("recv " + cmd + " " + (cmd.equals("AppUpdHeadPic") ? p.optInt("DataSize") + " bytes" : p));

        JSONObject r = new JSONObject();
        switch (cmd) {
            case "Conn":
                r.put("Addr", ADDR);
                r.put("UGWPort", mGWPort);
                send(s, msg("RSP", cmd, "SUCC", "", r));
                break;
            case "Login":
                if (!mDevID.equals(p.optString("DevID")) || !mCode.equals(p.optString("ValidCode"))) {
                    send(s, msg("RSP", cmd, "FAIL", "Device ID or code does not match", r));
                    break;
                }
                mLogged = s;
                r.put("SRTPort", mSRTPort);
                r.put("SRTBackPort", mSRTBackPort);
                send(s, msg("RSP", cmd, "SUCC", "", r));
                break;
            case "UnLogin":
                if (mLogged == s) {
                    mLogged = null;
                }
                send(s, msg("RSP", cmd, "SUCC", "", r));
                break;
            case "AppUpdHeadPic":
                File f = new File(mPicDir, mDevID + "." + p.optString("PicSuffix", "jpg"));
                Files.write(f.toPath(), Base64.getDecoder().decode(p.optString("Data")));
                System.out.println("picture saved: " + f);
                break;
            default:
                // AppStatus: kept above, no answer
                break;
        }
    }

    private static String msg(String kind, String name, String rslt, String errInfo, JSONObject params) throws JSONException {
        JSONObject m = new JSONObject();
        m.put(kind, name);
        m.put("VER", 1);
        m.put("Rslt", rslt);
        m.put("ErrInfo", errInfo);
        m.put("Params", params);
        return m + "\r\n";
    }

    private static void send(Socket s, String msg) throws IOException {
        // one write a message, so that messages sent from two threads don't interleave
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(msg.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    public static void main(String[] args) throws IOException {
        String dev = "device1", code = "123456", picDir = System.getProperty("java.io.tmpdir");
        int gwPort = 7071, srtPort = 9000, srtBackPort = 9001;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dev": dev = args[i + 1]; break;
                case "--code": code = args[i + 1]; break;
                case "--gwport": gwPort = Integer.parseInt(args[i + 1]); break;
                case "--srtport": srtPort = Integer.parseInt(args[i + 1]); break;
                case "--srtbackport": srtBackPort = Integer.parseInt(args[i + 1]); break;
                case "--picdir": picDir = args[i + 1]; break;
                default: System.out.println("unknown option " + args[i]); return;
            }
        }
        SessionServer server = new SessionServer(dev, code, gwPort, srtPort, srtBackPort, new File(picDir));
        server.start();
        System.out.println("DM " + ADDR + ":" + DM_PORT + ", gateway " + ADDR + ":" + gwPort + ", device " + dev + " code " + code);
        System.out.println("type: Tally PGM|PVW|Default|Default_HighBitRate, or ParamChg <SRTPort> <SRTBackPort>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                System.out.println(server.push(line) ? "sent" : "not sent (no device logged in, or not understood)");
            }
        }
        try {
            Thread.currentThread().join(); // stdin closed: serve until killed
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
