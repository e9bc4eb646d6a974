/*
 * Runs MainActivity as student1 with a teacher peer on the "video" channel, and checks the player
 * fragment. Files play from the REST server's files/<id> path, and play, pause and seek go to the
 * teacher as {id, method, point}. Video messages from the room move the local player.
 * ShadowMediaPlayer reports every file as 60 seconds long, so percentages and points map to fixed
 * times. After classStart the start button needs the content-control grant, and the method it
 * sends depends on the player's state.
 */
package com.bradanex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.SeekBar;

import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.ContentDrawerTest;
import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVideoPlayer;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Loop;
import testing.Peer;
import testing.WithServers;

/** The class room player: a video or music file played in step with the room. */
@RunWith(RobolectricTestRunner.class)
public class VVPlayerFragmentTest extends WithServers {
    private MainActivity a;
    private Peer teacher;

    @Before
    public void media() {
        // Each test starts with an empty list and a provider that records every data source the
        // player opens. The provider answers 60000 ms of duration and no preparation delay.
        sources.clear();
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            sources.add(s);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    /**
     * A copy-on-write list, so the provider's adds and the test's reads of the last entry can
     * overlap.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<>();

    private Fragment content() {
        return a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content);
    }

    /** The teacher routes the room to the file; returns the player once its file detail is in. */
    private VVideoPlayer route(String url) throws Exception {
        Object before = content();
        teacher.emit("route", new JSONObject().put("url", url));
        // Waits for a new content fragment with a view, then idles 500 ms more for the file detail
        // before the player is looked up.
        Loop.until(() -> content() != before && content().getView() != null, 15000);
        Loop.idle(500);
        return content().getView().findViewById(R.id.video_view);
    }

    private static boolean playing() {
        return GSYVideoManager.instance().getMediaPlayer().isPlaying();
    }

    /** What the teacher hears from the action, or null. */
    private JSONObject sent(Runnable action) {
        // Null means the teacher heard nothing new within 400 ms of the action. Otherwise the last
        // "video" message is returned.
        int before = teacher.heard.size();
        action.run();
        Loop.idle(400);
        return teacher.heard.size() > before ? teacher.last("video") : null;
    }

    private JSONObject clickStart(VVideoPlayer player) {
        return sent(() -> player.findViewById(com.shuyu.gsyvideoplayer.R.id.gsy_start).performClick());
    }

    /** Drags the progress bar to the percentage and lets go. */
    private JSONObject seek(VVideoPlayer player, int percent) {
        SeekBar bar = player.findViewById(com.shuyu.gsyvideoplayer.R.id.gsy_progress);
        // On the 60 s file, 50 maps to 30 s. onStopTrackingTouch is called directly, as if a
        // finger lifted off the bar.
        bar.setProgress(percent);
        return sent(() -> player.onStopTrackingTouch(bar));
    }

    private ActivityController<MainActivity> enter() throws Exception {
        ActivityController<MainActivity> room = ContentDrawerTest.enter("student1");
        a = room.get();
        teacher = ContentDrawerTest.teacher(servers, "video");
        return room;
    }

    @Test
    public void playsInStepWithTheRoom() throws Exception {
        ActivityController<MainActivity> room = enter();
        // method=1 in the route's query makes the file start without a click.
        VVideoPlayer player = route("/room/video/109?method=1");
        Loop.until(VVPlayerFragmentTest::playing, 15000);
        assertEquals(DataSource.toDataSource(servers.rest.url() + "files/109"), sources.get(sources.size() - 1));

        JSONObject pause = clickStart(player);
        assertEquals("109", pause.getString("id"));
        // Method 2 is pause. Clicking start while the file plays sends it, with id 109.
        assertEquals(2, pause.getInt("method"));
        assertFalse(playing());

        teacher.emit("video", new JSONObject().put("id", "109").put("method", 1).put("point", 12));
        Loop.until(VVPlayerFragmentTest::playing, 15000);
        int at = GSYVideoManager.instance().getMediaPlayer().getCurrentPosition();
        // Point 12 is in seconds, so the player seeks to 12000 ms. A little playback may pass
        // before the check.
        assertTrue(at >= 12000 && at < 13000);
        JSONObject seek = seek(player, 50);
        assertEquals(1, seek.getInt("method"));
        assertEquals(30.0, seek.getDouble("point"), 0.001);
        assertTrue(GSYVideoManager.instance().getMediaPlayer().getCurrentPosition() >= 30000);
        // A pause from the room stops the local player.
        teacher.emit("video", new JSONObject().put("id", "109").put("method", 2));
        Loop.until(() -> !playing(), 15000);

        player.getFullscreenButton().performClick();
        Loop.idle(200);
        assertNotNull(a.findViewById(StandardGSYVideoPlayer.FULLSCREEN_ID));
        // Routing away from a full-screen video closes the full-screen view. The music file is
        // routed without a method, so it waits for a click.
        VVideoPlayer music = route("/room/music/111");
        assertNull(a.findViewById(StandardGSYVideoPlayer.FULLSCREEN_ID));
        assertFalse(playing());
        assertEquals(1, clickStart(music).getInt("method"));
        Loop.until(VVPlayerFragmentTest::playing, 15000);
        assertEquals(DataSource.toDataSource(servers.rest.url() + "files/111"), sources.get(sources.size() - 1));
        teacher.close();
        room.destroy();
    }

    @Test
    public void playPauseMethodFollowsThePlayerStateAndAfterClassStartNeedsAGrant() throws Exception {
        ActivityController<MainActivity> room = enter();
        teacher.emit("classStart", new JSONObject());
        Loop.until(() -> Bradanex.getInstance().isClassStarted(), 15000);
        VVideoPlayer player = route("/room/video/110");
        // After classStart and without a grant, the click is refused with a toast and nothing is
        // sent.
        assertNull(clickStart(player));
        assertEquals(a.getString(R.string.has_no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(playing());

        teacher.emit("grantContentControl", new JSONObject().put("peerId", AccountManager.getInstance().getPeerId()).put("flag", true));
        Loop.until(() -> Bradanex.getInstance().getMineControlContentPermission(), 15000);
        assertEquals(1, clickStart(player).getInt("method")); // normal
        Loop.until(VVPlayerFragmentTest::playing, 15000);
        assertEquals(2, clickStart(player).getInt("method")); // playing
        assertNull(seek(player, 10)); // a seek while paused stays here
        assertEquals(1, clickStart(player).getInt("method")); // paused
        Loop.until(VVPlayerFragmentTest::playing, 15000);
        // Seeking to 59 s of a 60 s file and idling the main looper for two seconds plays the file
        // to its end. The player then stops, and a click sends method 1 again.
        teacher.emit("video", new JSONObject().put("id", "110").put("method", 1).put("point", 59));
        Loop.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(playing());
        assertEquals(1, clickStart(player).getInt("method")); // completed
        teacher.emit("classOver", new JSONObject());
        Loop.idle(300);
        teacher.close();
        room.destroy();
    }
}
