/*
 * Logs in through MainActivity's login view against a SessionServer run inside the test. It checks
 * what a login stores, the avatar upload, logout on exit, cancelled and refused logins, the local
 * form checks, the device-ID history and server-pushed messages. The server works on its own
 * threads while the activity's callbacks arrive through the main looper, so waitFor alternates
 * idling that looper with short sleeps until a condition holds. The activity is built once per
 * test by loginView and reused for every later fill.
 */
package com.cyrafen.ltanytalk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrafen.ltanytalk.R;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sessionserver.SessionServer;

/** Login, the device-ID history and the server messages, through MainActivity's login view and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SessionServer server;
    private MainActivity a;

    /**
     * Stops the activity's session manager and the server after each test, so no client keeps
     * retrying and the next test can bind the same ports.
     */
    @After
    public void tearDown() {
        if (a != null) {
            a.mSessMgr.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        server = new SessionServer("d1", "c1", 7071, 9000, 9001, tmp.getRoot());
        server.start();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about five seconds), running posted main-looper tasks
     * each round. It fails the test if the condition still doesn't hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private SharedPreferences prefs() {
        return a.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    private String label() {
        return ((TextView) a.findViewById(R.id.btn_login)).getText().toString();
    }

    /** Opens the login view as a user would (record button while logged out) and fills it. */
    private void loginView(String devID, String code, String nick, boolean agree) {
        // Only the first call builds the activity and opens the login view; later calls refill the
        // same fields.
        if (a == null) {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            a.findViewById(R.id.btn_record).performClick();
        }
        ((TextView) a.findViewById(R.id.device_id)).setText(devID);
        ((TextView) a.findViewById(R.id.captcha)).setText(code);
        ((TextView) a.findViewById(R.id.nickname)).setText(nick);
        ((CheckBox) a.findViewById(R.id.checkbox_agree)).setChecked(agree);
    }

    private void login() throws Exception {
        loginView("d1", "c1", "nick", true);
        a.findViewById(R.id.btn_login).performClick();
        // The label switches to the logging-in text at once, before any reply arrives.
        assertEquals(a.getString(R.string.logining_label), label());
        // The login button disappearing means the login view gave way to the main view.
        waitFor(() -> a.findViewById(R.id.btn_login) == null); // main view shown
    }

    @Test
    public void loginSavesSessionUploadsAvatarAndLogsOutOnExit() throws Exception {
        startServer();
        byte[] pic = {1, 2, 3};
        // An avatar file placed in external storage before login is expected to be uploaded into
        // the server's folder, named after the device ID as d1.jpg.
        Files.write(new File(Environment.getExternalStorageDirectory(), "anyTalk_avatar.jpg").toPath(), pic);
        login();
        assertNotNull(a.findViewById(R.id.btn_record));
        // The session stores the server address and both stream ports, and records d1 in the
        // device-ID history.
        assertEquals("127.0.0.1", prefs().getString("pref_serveraddr", ""));
        assertEquals("9000", prefs().getString("pref_srtport", ""));
        assertEquals("9001", prefs().getString("pref_srt_back_port", ""));
        assertEquals("d1", prefs().getString("pref_device_ids", ""));
        File up = new File(tmp.getRoot(), "d1.jpg");
        waitFor(up::exists);
        assertArrayEquals(pic, Files.readAllBytes(up.toPath()));

        a.finish();
        // Finishing while logged in first asks for confirmation and sends no UnLogin; only the
        // positive answer finishes the activity and logs out.
        assertFalse(a.isFinishing());
        assertNull(server.lastReceived("UnLogin"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        waitFor(() -> server.lastReceived("UnLogin") != null);
    }

    @Test
    public void secondTapCancelsAndWrongCodeShowsServerError() throws Exception {
        // the server is not up yet: the session keeps retrying until the second tap cancels it
        loginView("d1", "c1", "nick", true);
        // With no server listening, the first attempt fails. The loop below waits, without idling
        // the main looper, for the session client to log that failure as an error mentioning
        // ":7070".
        a.findViewById(R.id.btn_login).performClick();
        // the second tap once the first attempt has failed; the main looper stays still until then
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("LTSessClient").stream()
                .noneMatch(l -> l.type == Log.ERROR && l.msg.contains(":7070")); i++) {
            Thread.sleep(20);
        }
        a.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the failed attempt's callback
        assertEquals(a.getString(R.string.login_label), label());
        startServer();
        // The three-second wait after starting the server shows that the cancelled session no
        // longer retries: no Conn reaches the server.
        Thread.sleep(3000);
        assertNull(server.lastReceived("Conn"));

        loginView("d1", "bad", "nick", true);
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> label().equals(a.getString(R.string.login_label)));
        // The server refuses a wrong code and its message is shown as a toast; nothing enters the
        // device-ID history.
        assertEquals("Device ID or code does not match", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("pref_device_ids", ""));
    }

    @Test
    public void loginChecks() {
        // Each case leaves out one of agreement, device ID, code or nickname. The local check
        // shows its toast and the label stays on the login text, so no attempt began.
        String[][] cases = { // device ID, code, nickname, agreed, message
                {"d1", "c1", "nick", "", "请先阅读并同意《隐私政策》"},
                {"", "c1", "nick", "y", "设备ID不能为空"},
                {"d1", "", "nick", "y", "验证码不能为空"},
                {"d1", "c1", "", "y", "昵称不能为空"}};
        for (String[] c : cases) {
            loginView(c[0], c[1], c[2], !c[3].isEmpty());
            a.findViewById(R.id.btn_login).performClick();
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertEquals(a.getString(R.string.login_label), label());
        }
        loginView("d1", "c1", "nick", true);
        // With no active network, the same valid form is refused before any connection is made.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.login_label), label());
    }

    @Test
    public void deviceIdHistory() {
        loginView("", "", "", false);
        // d3 comes twice and the second save leaves the list unchanged, so the history is newest
        // first without duplicates; d1 and d12 count as different IDs.
        for (String id : new String[] {"d12", "d1", "d2", "d3", "d4", "d5", "d3"}) {
            a.saveConnectionPref("127.0.0.1", 9000, 9001, id, "c1", "nick");
        }
        assertEquals("d5,d4,d3,d2,d1,d12", prefs().getString("pref_device_ids", ""));
        a.findViewById(R.id.btn_login_back).performClick();
        a.findViewById(R.id.btn_record).performClick(); // login view again, with the dropdown
        // Reopening the login view trims the history to five entries, dropping the oldest, d12.
        assertEquals("d5,d4,d3,d2,d1", prefs().getString("pref_device_ids", ""));
        a.findViewById(R.id.btn_login_dropdown).performClick();
        assertTrue(a.pop.isShowing());
        assertEquals(5, a.listView.getAdapter().getCount());
        // Row 1 of the newest-first list is d4; tapping it fills the device ID and closes the
        // popup.
        a.listView.getAdapter().getView(1, null, a.listView).findViewById(R.id.text_row).performClick();
        assertEquals("d4", ((TextView) a.findViewById(R.id.device_id)).getText().toString());
        assertFalse(a.pop.isShowing());
    }

    @Test
    public void serverMessages() throws Exception {
        // A camera is registered so the preview started below can open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        startServer();
        login();
        // A pushed ParamChg message carries new stream and back ports, which the activity stores.
        assertTrue(server.push("ParamChg 9100 9101"));
        waitFor(() -> prefs().getString("pref_srtport", "").equals("9100"));
        assertEquals("9101", prefs().getString("pref_srt_back_port", ""));

        // preview up: MainActivity's statistics timer reports AppStatus each second
        SurfaceHolder holder = a.surfaceViewmain_.getHolder();
        a.mPreviewHolderCallback.surfaceCreated(holder);
        waitFor(() -> server.lastReceived("AppStatus") != null);
        JSONObject first = server.lastReceived("AppStatus");
        assertEquals("nick", first.getJSONObject("Params").getString("NickName"));
        // A second, different AppStatus object shows the reports repeat rather than being sent
        // once.
        waitFor(() -> server.lastReceived("AppStatus") != first);
        assertNotSame(first, server.lastReceived("AppStatus"));
    }
}
