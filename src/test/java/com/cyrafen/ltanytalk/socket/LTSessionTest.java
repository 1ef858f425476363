package com.cyrafen.ltanytalk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Rules of LTSessCMD: the message to and from JSON. */
public class LTSessionTest {
    @Test
    public void messageToJson() throws Exception {
        LTSessCMD cmd = LTSessCMD.createCMDByName("UnLogin", null);
        cmd.mParams.add(new LTParam("DevID", "d1"));
        cmd.mParams.add(new LTParam("DataSize", 3));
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
        LTSessCMD ok = LTSessCMD.createCMDByJson("{\"RSP\":\"Conn\",\"VER\":2,\"Rslt\":\"SUCC\",\"ErrInfo\":\"\","
                + "\"Params\":{\"Addr\":\"127.0.0.1\",\"UGWPort\":7071,\"Other\":5}}", null);
        assertTrue(ok instanceof LTSessConnCMD);
        assertEquals(2, ok.mVer);
        assertEquals(LTSessCMD.RSLT_SUCC, ok.mRslt);
        assertEquals(2, ok.mParams.size());
        assertEquals("Addr", ok.mParams.get(0).mName);
        assertEquals("127.0.0.1", ok.mParams.get(0).mVal);
        assertEquals(7071, ok.mParams.get(1).mVal);

        LTSessCMD fail = LTSessCMD.createCMDByJson("{\"RSP\":\"Login\",\"Rslt\":\"FAIL\",\"ErrInfo\":\"bad code\",\"Params\":{}}", null);
        assertTrue(fail instanceof LTSessLoginCMD);
        assertEquals(LTSessCMD.RSLT_FAIL, fail.mRslt);
        assertEquals("bad code", fail.mErrinfo);
        assertTrue(fail.mParams.isEmpty());

        assertNull(LTSessCMD.createCMDByJson("{\"CMD\":\"Reboot\",\"Params\":{}}", null));
        assertNull(LTSessCMD.createCMDByJson("", null));
    }
}
