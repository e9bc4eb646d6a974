/*
 * Checks that a teacher's shared screen, opened full screen from the screen share fragment, is
 * closed when the room routes to the canvas. The teacher peer sends a media message with only
 * screen set, and the test waits until the room holds a screen track for "teacher". It clicks the
 * share view to go full screen, then routes to /room/canvas and expects the white board fragment
 * with no view under ScreenShareView.FULLSCREEN_ID.
 */
package com.bradanex.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bradanex.view.ScreenShareView;
import com.bradanex.vvroom.ContentDrawerTest;
import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Loop;
import testing.Peer;
import testing.WithServers;

@RunWith(RobolectricTestRunner.class)
public class VVScreenShareFragmentTest extends WithServers {

    @Test
    public void aSharedScreenShownFullScreenLeavesItOnARoute() throws Exception {
        ActivityController<MainActivity> room = ContentDrawerTest.enter("student1");
        MainActivity a = room.get();
        Peer teacher = ContentDrawerTest.teacher(servers);
        teacher.emit("route", new JSONObject().put("url", "/room/screenshare"));
        Loop.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content) instanceof VVScreenShareFragment, 15000);
        teacher.emit("media", new JSONObject().put("video", false).put("audio", false).put("screen", true));
        Loop.until(() -> com.bradanex.vvroom.Bradanex.getInstance().getScreenShareTrack("teacher") != null, 15000);
        // Idles a little longer once the track is known, before the click.
        Loop.idle(300);

        a.findViewById(R.id.screen_share_view).performClick();
        Loop.idle(500);
        assertNotNull(a.findViewById(ScreenShareView.FULLSCREEN_ID));
        teacher.emit("route", new JSONObject().put("url", "/room/canvas"));
        Loop.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content) instanceof VVWhiteBoardFragment, 15000);
        Loop.idle(500);
        // The full-screen view is looked up on the activity, so it must be gone there and not only
        // from the fragment.
        assertNull(a.findViewById(ScreenShareView.FULLSCREEN_ID));
        teacher.close();
        room.destroy();
    }
}
