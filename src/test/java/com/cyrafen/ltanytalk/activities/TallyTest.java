/*
 * Tests the tally: the server pushes "Tally <state>" and the app stores the state in pref_tally,
 * then sets the record icon, switches between the full and the monitor video bitrate and, in
 * TallyActivity, colours the border. It reuses StreamTest's server, login, wait and stop helpers,
 * so it follows the same order: start the server, log in, then log out before the server stops in
 * @After.
 */
package com.cyrafen.ltanytalk.activities;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.controls.PlaybackTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import sessionserver.SessionServer;

import static com.cyrafen.ltanytalk.activities.StreamTest.icon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tally from the server and the tally mode (TallyActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.ShadowHolder.class)
public class TallyTest {
    SessionServer server;

    @After
    public void stopServer() {
        StreamTest.stop(server);
    }

    /** Pushes a tally from the server and waits until the app has it. */
    void tally(String state) throws Exception {
        // The wait is on pref_tally because that is where the app writes a tally it has handled;
        // the bitrate and icon checks depend on it.
        assertTrue(server.push("Tally " + state));
        StreamTest.await(() -> state.equals(StreamTest.prefs().getString("pref_tally", "")));
    }

    @Test
    public void tallyFromServerSetsLiveOrMonitorBitrateAndRecordIcon() throws Exception {
        server = StreamTest.startServer();
        MainActivity a = StreamTest.streaming();
        View record = a.findViewById(R.id.btn_record);
        // Before any tally, the stream runs at 500000.
        assertEquals(500000, a.mStreamerGL_.getBitRate());

        // PGM, Default_HighBitRate and PVW each use the full 2000000; only Default drops back to
        // the monitor 500000.
        tally("PGM");
        assertEquals(2000000, a.mStreamerGL_.getBitRate());
        assertEquals(R.mipmap.tally_pgm, icon(record));
        tally("Default");
        assertEquals(500000, a.mStreamerGL_.getBitRate());
        assertEquals(R.mipmap.tally_default, icon(record));
        tally("Default_HighBitRate");
        assertEquals(2000000, a.mStreamerGL_.getBitRate());
        assertEquals(R.mipmap.tally_default, icon(record));
        tally("PVW");
        assertEquals(2000000, a.mStreamerGL_.getBitRate());
        assertEquals(R.mipmap.tally_pvw, icon(record));
    }

    @Test
    public void setTallyStatusRules() {
        // The bitrates are stored in kbps: 3000 becomes 3000000 and 700 becomes 700000.
        StreamTest.prefs().edit().putString("pref_video_bitrate", "3000").putString("pref_video_monitor_bitrate", "700").commit();
        MainActivity a = StreamTest.withSurface();
        // Calls setTallyStatus directly with no login; "Off" keeps the last bitrate of 3000000 and
        // shows the unplay icon.
        Object[][] steps = {
                {"Default", 700000, R.mipmap.tally_default}, // already at the monitor bitrate
                {"PGM", 3000000, R.mipmap.tally_pgm},
                {"Default_HighBitRate", 3000000, R.mipmap.tally_default},
                {"Default", 700000, R.mipmap.tally_default},
                {"PVW", 3000000, R.mipmap.tally_pvw},
                {"Off", 3000000, R.mipmap.tally_unplay}};
        for (Object[] s : steps) {
            a.setTallyStatus((String) s[0]);
            assertEquals(s[0] + " bitrate", s[1], a.mStreamerGL_.getBitRate());
            assertEquals(s[0] + " icon", s[2], icon(a.findViewById(R.id.btn_record)));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tallyModeLogsInPlaysReturnFeedAndColoursBorder() throws Exception {
        server = StreamTest.startServer();
        TallyActivity a = Robolectric.buildActivity(TallyActivity.class).setup().get();
        a.findViewById(R.id.privacy_policy).performClick();
        // The privacy link works before login and starts PrivacyPolicyActivity.
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        StreamTest.logIn(a);
        shadowOf(Looper.getMainLooper()).idle();
        View feed = a.findViewById(R.id.surfaceview_playback);
        assertEquals(View.VISIBLE, feed.getVisibility());
        // After login the return feed is shown fully opaque.
        assertEquals(1f, feed.getAlpha(), 0);
        // The toast names port 9001, the return port the server hands out.
        assertEquals("地址:127.0.0.1:9001，返送连接中（视频+音频）...", ShadowToast.getTextOfLatestToast());

        View border = a.findViewById(R.id.tally_border);
        // The border is grey before any tally; y 5 samples its top edge.
        assertEquals(Color.GRAY, StreamTest.pixel(border, border.getWidth() / 2, 5));
        String[] states = {"PGM", "PVW", "Default_HighBitRate", "Default"};
        int[] colours = {Color.RED, Color.GREEN, Color.YELLOW, Color.GRAY};
        for (int i = 0; i < states.length; i++) {
            tally(states[i]);
            assertEquals(states[i], colours[i], StreamTest.pixel(border, border.getWidth() / 2, 5));
        }
    }
}
