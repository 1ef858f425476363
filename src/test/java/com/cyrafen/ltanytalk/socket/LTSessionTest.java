/*
 * Checks the session protocol's JSON messages and its socket client against a loopback server.
 * Each message is one JSON object ended by CRLF. It holds CMD or RSP naming it, VER, Rslt, ErrInfo
 * and a Params object. The client must pass on tally states in order however their bytes are split
 * across writes. It must also connect again after disconnSocket.
 */
package com.cyrafen.ltanytalk.socket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of LTSessCMD: the message to and from JSON; LTSessClient: messages by line, reconnect after disconnect. */
@RunWith(RobolectricTestRunner.class)
public class LTSessionTest {
    /**
     * Builds one CRLF-terminated Tally command line that carries the given TallyState.
     */
    private static String tally(String state) {
        return "{\"CMD\":\"Tally\",\"VER\":1,\"Params\":{\"TallyState\":\"" + state + "\"}}\r\n";
    }

    @Test
    public void clientSplitsMessagesByLineAndConnectsAgainAfterDisconnect() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
        // The 5 s timeout makes accept throw rather than hang if the client never connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            BlockingQueue<String> states = new LinkedBlockingQueue<>();
            LTSessClient client = new LTSessClient();
            // Each parsed Tally's state goes into the queue, and polls with a timeout wait there
            // for the client's reader thread.
            client.mCmdTallyCBIF = states::add;
            client.connSocket("127.0.0.1", server.getLocalPort(), (ok, info) -> { });
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                out.write((tally("PGM") + tally("PVW")).getBytes(StandardCharsets.UTF_8)); // two messages in one write
                out.flush();
                String third = tally("Default"); // one message in two writes
                // The first 10 bytes arrive, then the rest after a pause. The client must hold the
                // partial line until its CRLF arrives.
                out.write(third.substring(0, 10).getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(200);
                out.write(third.substring(10).getBytes(StandardCharsets.UTF_8));
                out.flush();
                assertEquals("PGM", states.poll(5, SECONDS));
                assertEquals("PVW", states.poll(5, SECONDS));
                assertEquals("Default", states.poll(5, SECONDS));

                // Disconnecting and connecting again must reach accept a second time. If no
                // reconnect comes, accept throws after the 5 s timeout and the test fails.
                client.disConnSocket();
                client.connSocket("127.0.0.1", server.getLocalPort(), (ok, info) -> { });
                server.accept().close();
                client.disConnSocket();
            }
        }
    }

    @Test
    public void messageToJson() throws Exception {
        LTSessCMD cmd = LTSessCMD.createCMDByName("UnLogin", null);
        cmd.mParams.add(new LTParam("DevID", "d1"));
        cmd.mParams.add(new LTParam("DataSize", 3));
        // trim removes the trailing CRLF before parsing. VER comes out as 1, and the integer
        // parameter stays a JSON number.
        String msg = cmd.genCMDMsg();
        assertTrue(msg.endsWith("\r\n"));
        JSONObject json = new JSONObject(msg.trim());
        assertEquals("UnLogin", json.getString("CMD"));
        assertEquals(1, json.getInt("VER"));
        assertEquals("d1", json.getJSONObject("Params").getString("DevID"));
        assertEquals(3, json.getJSONObject("Params").getInt("DataSize"));
    }

    @Test
    public void messageFromJson() {
        // A Conn response becomes LTSessConnCMD. Only Addr and UGWPort are kept, in that order,
        // and the unknown Other is dropped, so there are 2 params.
        LTSessCMD ok = LTSessCMD.createCMDByJson("{\"RSP\":\"Conn\",\"VER\":2,\"Rslt\":\"SUCC\",\"ErrInfo\":\"\","
                + "\"Params\":{\"Addr\":\"127.0.0.1\",\"UGWPort\":7071,\"Other\":5}}", null);
        assertTrue(ok instanceof LTSessConnCMD);
        assertEquals(2, ok.mVer);
        assertEquals(LTSessCMD.RSLT_SUCC, ok.mRslt);
        assertEquals(2, ok.mParams.size());
        assertEquals("Addr", ok.mParams.get(0).mName);
        assertEquals("127.0.0.1", ok.mParams.get(0).mVal);
        assertEquals(7071, ok.mParams.get(1).mVal);

        // VER may be missing. A FAIL result keeps its ErrInfo, and an empty Params object gives an
        // empty list.
        LTSessCMD fail = LTSessCMD.createCMDByJson("{\"RSP\":\"Login\",\"Rslt\":\"FAIL\",\"ErrInfo\":\"bad code\",\"Params\":{}}", null);
        assertTrue(fail instanceof LTSessLoginCMD);
        assertEquals(LTSessCMD.RSLT_FAIL, fail.mRslt);
        assertEquals("bad code", fail.mErrinfo);
        assertTrue(fail.mParams.isEmpty());

        // An unknown command name and an empty string both give null rather than a command.
        assertNull(LTSessCMD.createCMDByJson("{\"CMD\":\"Reboot\",\"Params\":{}}", null));
        assertNull(LTSessCMD.createCMDByJson("", null));
    }
}
