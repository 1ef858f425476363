/*
 * Drives the main activity's playback view through its buttons and player callbacks, and checks
 * what the feed's config, alpha, size, position and volume end up as. The shadow below replaces
 * every SurfaceView's holder with one that creates a single shared Surface on first use, so the
 * player gets a surface to draw on. The first test starts a session server before streaming, and
 * the @After method hands the field to StreamTest.stop. JUnit makes a fresh instance for each
 * test, so in the second test that field is still null.
 */
package com.cyrafen.ltanytalk.controls;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyrafen.ltanytalk.R;
import com.cyrafen.ltanytalk.activities.MainActivity;
import com.cyrafen.ltanytalk.activities.StreamTest;
import com.dorsara.libsldp.SldpPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import sessionserver.SessionServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The return feed: SRTPlayback from MainActivity's btn_playback and btn_voice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.ShadowHolder.class)
public class PlaybackTest {
    /** A device's SurfaceView holder always hands out a Surface, Robolectric's none: the player needs one. */
    @Implements(SurfaceView.class)
    public static class ShadowHolder extends ShadowSurfaceView {
        /**
         * Static, so the first getSurface call creates it, backed by texture 0, and every shadowed
         * view gets that same Surface afterwards.
         */
        static Surface sSurface;
        /**
         * Each shadow has its own fake holder, but every holder's getSurface returns the shared
         * static Surface.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                if (sSurface == null) sSurface = new Surface(new SurfaceTexture(0));
                return sSurface;
            }
        };

        /**
         * This and getHolder return the same holder, so code that reaches it through the shadow or
         * through the view sees one object.
         */
        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    SessionServer server;

    /**
     * Runs after each test, a failing one included, so the server started in the first test does
     * not outlive it.
     */
    @After
    public void stopServer() {
        StreamTest.stop(server);
    }

    @Test
    public void returnFeedFaintOrFullSizedDraggedAndMuted() throws Exception {
        server = StreamTest.startServer();
        MainActivity a = StreamTest.streaming();
        SRTPlayback feed = a.findViewById(R.id.surfaceview_playback);
        SharedPreferences prefs = StreamTest.prefs();

        // commit rather than apply, so the setting is stored before the click reads it. "small"
        // gives audio-only mode, alpha 0.1 and a 240x135 box.
        prefs.edit().putString("pref_video_monitor_wnd", "small").commit();
        a.findViewById(R.id.btn_playback).performClick();
        assertEquals("srt://127.0.0.1:9001", feed.PlaybackConfig_.uri);
        assertEquals(SldpPlayer.MODE.AUDIO_ONLY, feed.PlaybackConfig_.mode);
        assertEquals(0.1f, feed.getAlpha(), 1e-6);
        assertEquals(240, feed.getLayoutParams().width);
        assertEquals(135, feed.getLayoutParams().height);

        // "large" doubles the box to 480x270 and switches to audio and video at full opacity. The
        // second click restarts playback with the new setting.
        prefs.edit().putString("pref_video_monitor_wnd", "large").commit();
        a.findViewById(R.id.btn_playback).performClick();
        assertEquals(SldpPlayer.MODE.AUDIO_VIDEO, feed.PlaybackConfig_.mode);
        assertEquals(1f, feed.getAlpha(), 0);
        assertEquals(480, feed.getLayoutParams().width);
        assertEquals(270, feed.getLayoutParams().height);

        // Runs pending layout and posted work, the player's posted CONNECTED report included, so
        // getLeft and getTop hold laid-out values before the drag.
        shadowOf(Looper.getMainLooper()).idle();
        int left = feed.getLeft(), top = feed.getTop();
        // Down at (10,10) and move to (40,30): the view is expected to shift by the pointer delta,
        // 30 right and 20 down.
        feed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        feed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
        assertEquals(left + 30, feed.getLeft());
        assertEquals(top + 20, feed.getTop());

        // muted, also for the next player
        a.findViewById(R.id.btn_voice).performClick();
        // Muting sets the current player's volume to 0 and swaps the icon. The next playback click
        // must carry the muted state into the new player, and a second voice click restores 1.
        assertEquals(0f, feed.PlaybackPlayer_.getVolume(), 0);
        assertEquals(R.mipmap.voice_off, StreamTest.icon(a.findViewById(R.id.btn_voice)));
        a.findViewById(R.id.btn_playback).performClick();
        assertEquals(0f, feed.PlaybackPlayer_.getVolume(), 0);
        a.findViewById(R.id.btn_voice).performClick();
        assertEquals(1f, feed.PlaybackPlayer_.getVolume(), 0);

        // a portrait feed keeps its size however often the player reports it
        feed.PlaybackPlayer_ = new SldpPlayer() {
            @Override
            public Size getSize() {
                return new Size(1080, 1920);
            }
        };
        // The player now reports a portrait 1080x1920 size, so the 480x270 box is expected to
        // become 270x480. Reporting UPDATING_VIDEO a second time must not swap it back, which is
        // why the loop runs twice.
        for (int i = 0; i < 2; i++) {
            feed.onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(270, feed.getWidth());
            assertEquals(480, feed.getHeight());
        }
    }

    @Test
    public void reconnectsAfterFailureButNotAfterHandshakeOrCodecError() {
        // Sets up playback without the session server, giving context and address directly.
        // Callbacks are matched against the recorded connection id.
        MainActivity a = StreamTest.withSurface();
        SRTPlayback feed = a.findViewById(R.id.surfaceview_playback);
        feed.setContext(a, a.getResources().getDisplayMetrics());
        feed.setAddress("127.0.0.1", "9001", false);
        feed.startPlayback();
        int id = feed.PlayBackConnectionId_;

        // A report for some other connection id is ignored, so the current id stays.
        feed.onConnectionStateChanged(id + 100, SldpPlayer.CONNECTION_STATE.DISCONNECTED, SldpPlayer.STATUS.CONN_FAIL, null);
        assertEquals(id, feed.PlayBackConnectionId_);
        // A CONN_FAIL disconnect on the current id reconnects under a new, larger id. A FAILED
        // playback with NO_DATA does the same.
        feed.onConnectionStateChanged(id, SldpPlayer.CONNECTION_STATE.DISCONNECTED, SldpPlayer.STATUS.CONN_FAIL, null);
        assertTrue(feed.PlayBackConnectionId_ > id);
        id = feed.PlayBackConnectionId_;
        feed.onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.NO_DATA, null);
        assertTrue(feed.PlayBackConnectionId_ > id);

        // CODEC_ERROR stops playback for good, leaving id -1. After a restart, a HANDSHAKE_FAIL
        // disconnect also gives -1 and drops the player entirely.
        feed.onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, "bad frame");
        assertEquals(-1, feed.PlayBackConnectionId_);
        feed.startPlayback();
        feed.onConnectionStateChanged(feed.PlayBackConnectionId_, SldpPlayer.CONNECTION_STATE.DISCONNECTED, SldpPlayer.STATUS.HANDSHAKE_FAIL, null);
        assertEquals(-1, feed.PlayBackConnectionId_);
        assertNull(feed.PlaybackPlayer_);
    }
}
