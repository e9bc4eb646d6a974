/*
 * Drives MainActivity under Robolectric against the room servers that WithServers provides, while
 * Peer sockets act as the other members of room 100001. Each test logs a user in over REST, builds
 * the activity and waits for the connected text. Peers then emit room events, and the test asserts
 * on views and on what each peer has heard. Every peer made through member goes into the shared
 * others list. After each test, leave reads the controller and activity fields to tear the screen
 * down, ends any class through a fresh teacher peer and closes all peers. Small helpers read views
 * by resource id: text, icon, click and tile.
 */
package com.bradanex.vvroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanex.fragment.VVContentPeerFragment;
import com.bradanex.fragment.VVScreenShareFragment;
import com.bradanex.view.PeerView;
import com.bradanex.view.ScreenShareView;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.RoomServer;
import testing.Loop;
import testing.Peer;
import testing.WithServers;

/** MainActivity's jobs, run as a student or visitor who logged in, with an outside teacher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithServers {
    /**
     * Set by open or by any test that builds the activity itself; leave walks it through pause,
     * stop and destroy, so a test that builds the activity must store it here.
     */
    ActivityController<MainActivity> controller;
    /**
     * Null until a test builds the activity; leave skips the lifecycle teardown when it is null or
     * already destroyed.
     */
    MainActivity a;
    /**
     * Collects every peer made through member, including the cleanup teacher, so leave can close
     * them all; JUnit makes a new instance per test, so the list starts empty each time.
     */
    final List<Peer> others = new ArrayList<>();

    @After
    public void leave() throws Exception {
        if (a != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // the next test finds no class running
        Peer end = member("cleanup", "teacher", "classOver", "err");
        end.emit("classOver", json());
        // Heard already holds joined when member returns, so a size of two means the room answered
        // the classOver, with either a classOver or an err, before the next test starts.
        Loop.until(() -> end.heard.size() >= 2, 15000);
        // This also closes the cleanup peer, since member added it to the same list.
        others.forEach(Peer::close);
    }

    /** Logs in through the REST server, stores the user and opens the room screen. */
    static VVAuthResponse login(String password) throws Exception {
        // execute() runs the call on the test thread, so the user is back before anything is
        // stored or any activity is built.
        VVAuthResponse user = VVRoomApplication.getServerAPI().login("100001", password).execute().body().getData();
        // Room id and user go into the account singleton before the activity is set up; every
        // caller builds the activity after this returns.
        AccountManager.getInstance().setRoomId("100001");
        AccountManager.getInstance().setCurrentUser(user);
        // Grants all three permissions up front; onlyTheCameraAllowed… later denies microphone and
        // storage on top of this grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return user;
    }

    /**
     * Covers the common start: login, a full setup (create through resume), then a wait for the
     * connected text. Tests that need the connecting state, denied permissions or another server
     * repeat these steps by hand.
     */
    void open(String password) throws Exception {
        login(password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // contentEquals compares the characters of the CharSequence the TextView returns, whatever
        // its class, against the String.
        Loop.until(() -> string(R.string.connected).contentEquals(text(R.id.connect_state)), 15000);
    }

    /** An outside member, once the room has taken it in; it records "joined" and the given events. */
    Peer member(String peerId, String role, String... events) throws Exception {
        // One extra slot is added for joined, e.g. events {"chat"} becomes {"chat", "joined"}.
        String[] heard = java.util.Arrays.copyOf(events, events.length + 1);
        heard[events.length] = "joined";
        Peer p = Peer.inRoom(servers.room.port(), "100001", peerId, role, heard);
        // The peer is added before the wait, so leave still closes it if the join never arrives.
        others.add(p);
        // Returns once the room has taken the peer in, so callers can emit at once.
        Loop.until(() -> p.heard.contains("joined"), 15000);
        return p;
    }

    Peer teacher(String... events) throws Exception {
        // Ids count all peers made so far, so the first teacher in a test with no earlier member
        // is teacher-0; classClockTilesStatsAndOver and peerInContentHidesItsTile look that id up.
        return member("teacher-" + others.size(), "teacher", events);
    }

    /**
     * Builds an object from alternating keys and values, e.g. json("peerId", "x", "audio", true)
     * gives {"peerId":"x","audio":true}. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException.
     */
    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The peer id the account singleton holds for this user; kick, silence and grant events use it
     * as their target.
     */
    String me() {
        return AccountManager.getInstance().getPeerId();
    }

    CharSequence text(int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    int icon(int id) {
        // Reads the resource id the ImageView's drawable was created from, so assertions compare
        // icons against R.mipmap ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the next assertion reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinShowsConnectingThenConnected() throws Exception {
        login("student1");
        // The monitor is released at the end of the block, and only then does the wait for
        // connected begin.
        synchronized (servers.room) { // the server cannot answer yet
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            a = controller.get();
            assertEquals(string(R.string.connecting), text(R.id.connect_state).toString());
        }
        Loop.until(() -> string(R.string.connected).contentEquals(text(R.id.connect_state)), 15000);
        // Student is the display name the student1 login returns.
        assertEquals(string(R.string.welcome) + "Student", text(R.id.vvroom_welcome).toString());
    }

    @Test
    public void chatSendsReceivesAndCountsUnread() throws Exception {
        open("student1");
        Peer t = teacher("chat");
        RecyclerView list = a.findViewById(R.id.chat_message);
        // The chat list starts hidden, so the messages below arrive unseen and count as unread.
        assertEquals(View.GONE, list.getVisibility());

        t.emit("chat", json("userName", "Teacher", "text", "hello"));
        t.emit("chat", json("userName", "Teacher", "text", "again"));
        Loop.until(() -> list.getAdapter().getItemCount() == 2, 15000);
        // Two messages arrived while the list was hidden, so the unread badge reads 2.
        assertEquals("2", text(R.id.chat_new_msg).toString());

        // Opening the list hides the unread badge.
        click(R.id.chat_toggle);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.chat_new_msg).getVisibility());
        EditText input = a.findViewById(R.id.msg_content);
        input.setText("   ");
        click(R.id.msg_send);
        input.setText(" hi all ");
        click(R.id.msg_send);
        Loop.until(() -> t.heard.contains("chat"), 15000);
        // The text the teacher hears is trimmed: " hi all " arrives as "hi all".
        assertEquals("hi all", t.last("chat").getString("text"));
        assertEquals(1, t.heard.stream().filter("chat"::equals).count());
        // Two received messages plus the sent one; the box is emptied after sending.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());

        t.emit("chat", json("userName", "Teacher", "text", "seen"));
        Loop.until(() -> list.getAdapter().getItemCount() == 4, 15000);
        // A message that arrives while the list is open raises no unread badge.
        assertEquals(View.GONE, a.findViewById(R.id.chat_new_msg).getVisibility());
        click(R.id.chat_toggle);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void membersDrawerListsByRoleAndCounts() throws Exception {
        // Two members join before the activity and two after it, so the list must take in both
        // those already present and later joins.
        member("v1", "visitor");
        member("s1", "student");
        open("student1");
        member("tu1", "tutor");
        member("te1", "teacher");
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END);
        RecyclerView list = a.findViewById(R.id.room_members);
        // Four rows: the logged in student is not among them.
        Loop.until(() -> list.getAdapter().getItemCount() == 4, 15000);
        assertEquals(string(R.string.member_list) + "(4)", text(R.id.room_member_trigger).toString());
        List<String> names = new ArrayList<>();
        // getChildAt walks the laid-out rows, here all four, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.displayName)).getText().toString());
        }
        // Rows are ordered teacher, tutor, student, visitor, whatever the join order.
        assertEquals(List.of("te1", "tu1", "s1", "v1"), names);

        // remove(0) takes v1, the first member added; closing it drops the list and the title
        // count to three.
        others.remove(0).close();
        Loop.until(() -> list.getAdapter().getItemCount() == 3, 15000);
        assertEquals(string(R.string.member_list) + "(3)", text(R.id.room_member_trigger).toString());
    }

    /**
     * Position 0 is the user's own tile and 1 the teacher's. findViewHolderForAdapterPosition
     * gives null for a position not laid out, which throws here.
     */
    PeerView tile(int position) {
        RecyclerView tiles = a.findViewById(R.id.room_other_videos);
        return tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.peer_view_student);
    }

    static boolean showsVideo(PeerView view) {
        return view.findViewById(R.id.peer_view_video).getVisibility() == View.VISIBLE;
    }

    static CharSequence name(PeerView view) {
        return ((TextView) view.findViewById(R.id.peer_view_name)).getText();
    }

    @Test
    public void classClockTilesStatsAndOver() throws Exception {
        // The class starts and the teacher publishes media before the student opens. The sleep
        // puts the server's start time more than a second before the join.
        Peer t = teacher();
        t.emit("classStart", json()).emit("media", json("video", true, "audio", true, "screen", false));
        Thread.sleep(1100);
        open("student1");
        // Two tiles: the student's own and the teacher's.
        Loop.until(() -> ((RecyclerView) a.findViewById(R.id.room_other_videos)).getChildCount() == 2, 15000);
        // counted from the server's start time, more than a second before this student joined
        String clock = text(R.id.class_state).toString();
        // The clock must match the started format with any seconds value and must not end in :00,
        // so time already counted before the join shows.
        assertTrue(clock, clock.matches(string(R.string.class_started, 0, 0, 0).replace("00:00", "00:[0-5][0-9]")) && !clock.endsWith(":00"));
        // The seconds now shown, plus the 3722 idled below (1 h 2 min 2 s). A clock ending in 02
        // gives 3724, and the expected text is 3724/3600 = 1 h, 3724/60%60 = 2 min and 3724%60 = 4
        // s.
        int seconds = Integer.parseInt(clock.substring(clock.length() - 2)) + 3722;
        // In class, the camera and microphone icons show capturing and recording without any
        // click.
        assertEquals(R.mipmap.ic_camera_captuering, icon(R.id.camera_control));
        assertEquals(R.mipmap.ic_phone_recording, icon(R.id.phone_control));
        assertEquals("Student", name(tile(0)).toString());
        assertTrue(showsVideo(tile(0)));
        assertEquals("teacher-0", name(tile(1)).toString());
        assertTrue(showsVideo(tile(1)));
        // The own tile shows no video toggle.
        assertEquals(View.GONE, tile(0).findViewById(R.id.toggle_video).getVisibility());

        org.webrtc.VideoTrack track = Bradanex.getInstance().getVideoTrack("teacher-0");
        // The teacher's track is switched off first, so the click on the teacher tile's toggle
        // must turn it back on.
        track.setEnabled(false);
        tile(1).findViewById(R.id.toggle_video).performClick();
        assertTrue(track.enabled());
        tile(1).findViewById(R.id.toggle_audio).performClick();

        Loop.until(() -> ((TextView) tile(1).findViewById(R.id.peer_view_stats)).length() > 0, 15000);
        // The own tile's stats start with an up arrow.
        assertTrue(((TextView) tile(0).findViewById(R.id.peer_view_stats)).getText().toString().startsWith("\u2191"));

        // Advancing the main looper by 3722 seconds moves the class clock by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3722));
        assertEquals(string(R.string.class_started, seconds / 3600, seconds / 60 % 60, seconds % 60),
                text(R.id.class_state).toString());

        t.emit("classOver", json());
        Loop.until(() -> string(R.string.class_waiting).contentEquals(text(R.id.class_state)), 15000);
        // After classOver the camera is off, the own tile loses its name and the teacher tile
        // shows no video.
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        assertEquals("", name(tile(0)).toString());
        assertFalse(showsVideo(tile(1)));
    }

    @Test
    public void cameraMicSpeakerFollowClassAndSilence() throws Exception {
        open("student1");
        Peer t = teacher("media");
        // Before the class starts, these clicks leave both icons at enable, not capturing or
        // recording.
        click(R.id.camera_control);
        click(R.id.phone_control);
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        assertEquals(R.mipmap.ic_phone_enable, icon(R.id.phone_control));

        t.emit("classStart", json());
        // When the class starts, the student publishes media with video on.
        Loop.until(() -> t.heard.contains("media"), 15000);
        assertTrue(t.last("media").getBoolean("video"));
        click(R.id.camera_control);
        click(R.id.phone_control);
        // optBoolean defaults to true, so a media event without these keys keeps the wait going
        // until both come as false.
        Loop.until(() -> !t.last("media").optBoolean("video", true) && !t.last("media").optBoolean("audio", true), 15000);
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        assertEquals(R.mipmap.ic_phone_enable, icon(R.id.phone_control));
        click(R.id.camera_control);
        // Switching cameras keeps the camera capturing.
        click(R.id.camera_switch);
        assertEquals(R.mipmap.ic_camera_captuering, icon(R.id.camera_control));

        android.media.AudioManager audio = (android.media.AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The speakerphone is on from the start, and one tap turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        click(R.id.speaker_control);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.mipmap.ic_speaker_disable, icon(R.id.speaker_control));

        // A teacher's silence turns both camera and microphone off.
        t.emit("silence", json("peerId", me(), "video", false, "audio", false));
        Loop.until(() -> icon(R.id.camera_control) == R.mipmap.ic_camera_enable, 15000);
        // Clicks after a silence leave both devices off.
        click(R.id.camera_control);
        click(R.id.phone_control);
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        assertEquals(R.mipmap.ic_phone_enable, icon(R.id.phone_control));
        // A silence with audio true turns the microphone back on.
        t.emit("silence", json("peerId", me(), "audio", true));
        Loop.until(() -> icon(R.id.phone_control) == R.mipmap.ic_phone_recording, 15000);
        // The camera stays off, since that silence carried no video key.
        click(R.id.camera_control);
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
    }

    @Test
    public void ownTileShowsTheCameraAgainAfterOffAndOn() throws Exception {
        open("student1");
        Peer t = teacher("media");
        t.emit("classStart", json());
        Loop.until(() -> t.heard.contains("media") && showsVideo(tile(0)), 15000);
        click(R.id.camera_control);
        Loop.until(() -> !showsVideo(tile(0)), 15000);
        click(R.id.camera_control);
        // Here optBoolean defaults to false, so the wait needs a media event that actually says
        // video is on.
        Loop.until(() -> t.last("media").optBoolean("video"), 15000);
        Loop.until(() -> showsVideo(tile(0)), 15000);
    }

    @Test
    public void onlyTheCameraAllowedShowsTheCameraEnabledAndTheMicrophoneDisabled() throws Exception {
        login("student1");
        // Camera stays granted from login; microphone and storage are now denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Loop.until(() -> string(R.string.connected).contentEquals(text(R.id.connect_state)), 15000);
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        // The microphone shows disabled, not the enable icon.
        assertEquals(R.mipmap.ic_phone_disable, icon(R.id.phone_control));
        click(R.id.camera_control);
        // Before class, a camera click does not start capture.
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        Peer t = teacher().emit("silence", json("peerId", me(), "audio", true));
        // A teacher's silence with audio true turns the microphone icon to recording even without
        // the permission, and audio false returns it to disabled.
        Loop.until(() -> icon(R.id.phone_control) == R.mipmap.ic_phone_recording, 15000);
        t.emit("silence", json("peerId", me(), "audio", false));
        Loop.until(() -> icon(R.id.phone_control) != R.mipmap.ic_phone_recording, 15000);
        assertEquals(R.mipmap.ic_phone_disable, icon(R.id.phone_control));
    }

    @Test
    public void contentControlRequestAndGrant() throws Exception {
        open("student1");
        Peer t = teacher("reqContentControl");
        // A student does not see the role change request.
        assertEquals(View.GONE, a.findViewById(R.id.request_role_change).getVisibility());
        click(R.id.request_content_control);
        // The request icon is checked at once, before the teacher hears the request.
        assertEquals(R.mipmap.ic_request_control_checked, icon(R.id.request_content_control));
        Loop.until(() -> t.heard.contains("reqContentControl"), 15000);
        assertEquals(me(), t.last("reqContentControl").getString("peerId"));
        assertTrue(t.last("reqContentControl").getBoolean("flag"));

        t.emit("grantContentControl", json("peerId", me(), "flag", true));
        Loop.until(() -> icon(R.id.content_control_auth) == R.mipmap.ic_control_auth_checked, 15000);
        click(R.id.request_content_control);
        // Once control is granted, asking again gives a toast instead of a new request.
        assertEquals(a.getString(R.string.no_need_request_content_control_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visitorIsRefusedDevicesAndAsksForARole() throws Exception {
        open("visitor1");
        Peer t = teacher("reqRoleChange", "media");
        t.emit("classStart", json());
        // Waits for the class text to start with the first word of the started format, which does
        // not depend on the seconds.
        Loop.until(() -> text(R.id.class_state).toString().startsWith(string(R.string.class_started, 0, 0, 0).split(" ")[0]), 15000);
        click(R.id.camera_control);
        assertEquals(string(R.string.can_not_open_campera_for_visitor), ShadowToast.getTextOfLatestToast());
        click(R.id.phone_control);
        assertEquals(string(R.string.can_not_open_mic_for_visitor), ShadowToast.getTextOfLatestToast());

        click(R.id.request_role_change);
        assertEquals(R.mipmap.ic_request_role_checked, icon(R.id.request_role_change));
        Loop.until(() -> t.heard.contains("reqRoleChange"), 15000);
        assertTrue(t.last("reqRoleChange").getBoolean("flag"));
        // A visitor sends no media event in class.
        assertFalse(t.heard.contains("media"));

        t.emit("changeRole", json("peerId", me(), "role", "student"));
        Loop.until(() -> AccountManager.getInstance().getCurrentUser().isStudent(), 15000);
        // Once the role becomes student, the role request hides and the camera starts capturing,
        // then media is published.
        assertEquals(View.GONE, a.findViewById(R.id.request_role_change).getVisibility());
        assertEquals(R.mipmap.ic_camera_captuering, icon(R.id.camera_control));
        Loop.until(() -> t.heard.contains("media"), 15000);
    }

    @Test
    public void kickedOffLeaves() throws Exception {
        open("student1");
        teacher().emit("kick", json("peerId", me()));
        // A kick naming this peer finishes the activity with the kicked-off toast.
        Loop.until(a::isFinishing, 15000);
        assertEquals(string(R.string.tips_kicked_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomFullLeaves() throws Exception {
        // With s9 already in and the limit set to 1, student1 is refused.
        member("s9", "student");
        servers.room.setPeerLimit(1);
        try {
            login("student1");
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            a = controller.get();
            Loop.until(a::isFinishing, 15000);
            assertEquals(string(R.string.tips_rejected_peer_max), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the limit for the tests that follow, even if an assertion failed.
            servers.room.setPeerLimit(20);
        }
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        open("student1");
        // Back opens a confirm dialog; its positive button finishes the activity.
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((com.afollestad.materialdialogs.MaterialDialog) dialog)
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void peerInContentHidesItsTile() throws Exception {
        Peer t = teacher();
        t.emit("classStart", json()).emit("media", json("video", true, "audio", true, "screen", false));
        open("student1");
        Loop.until(() -> ((RecyclerView) a.findViewById(R.id.room_other_videos)).getChildCount() == 2
                && showsVideo(tile(1)), 15000);
        // Routing to one teacher's peer page puts that peer into the content area.
        t.emit("route", json("url", "/room/peer/teacher-0"));
        Loop.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content) instanceof VVContentPeerFragment, 15000);
        PeerView content = a.findViewById(R.id.content_peer_view);
        assertTrue(showsVideo(content));
        assertEquals("teacher-0", name(content).toString());
        // The teacher's tile hides its video while the teacher is in the content area; the own
        // tile keeps video.
        assertFalse(showsVideo(tile(1)));
        assertTrue(showsVideo(tile(0)));

        t.emit("route", json("url", "/room"));
        // Routing back to the room returns the teacher's video to its tile.
        Loop.until(() -> showsVideo(tile(1)), 15000);
    }

    @Test
    public void screenShareShowsAndGoesFullScreen() throws Exception {
        open("student1");
        Peer t = teacher();
        // Screen sharing on, with camera and microphone off, then a route to the share page.
        t.emit("classStart", json()).emit("media", json("video", false, "audio", false, "screen", true))
                .emit("route", json("url", "/room/screenshare"));
        Loop.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content) instanceof VVScreenShareFragment, 15000);
        ScreenShareView share = a.findViewById(R.id.screen_share_view);
        // The full screen button stays hidden until a running share is found.
        assertEquals(View.GONE, share.getFullscreenButton().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // it looks for a running share
        assertEquals(View.VISIBLE, share.getFullscreenButton().getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.screen_share_video_view).getVisibility());

        share.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup root = a.findViewById(android.R.id.content);
        // Tapping the share adds a full screen copy under FULLSCREEN_ID to the content root;
        // tapping that copy removes it again.
        ScreenShareView full = root.findViewById(ScreenShareView.FULLSCREEN_ID);
        assertNotNull(full);
        assertTrue(full.isIfCurrentIsFullscreen());
        assertEquals(View.VISIBLE, full.findViewById(R.id.screen_share_video_view).getVisibility());
        full.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, root.findViewById(ScreenShareView.FULLSCREEN_ID));

        // spread to twice the size, then dragged up past its first bottom: the size stays
        com.bradanex.view.SurfaceViewRendererImp video = share.findViewById(R.id.screen_share_video_view);
        // Scales the video to twice its size before the drag.
        video.setLayoutParam(2f);
        shadowOf(Looper.getMainLooper()).idle();
        int width = video.getWidth(), height = video.getHeight();
        long now = android.os.SystemClock.uptimeMillis();
        // Pressing at the bottom edge and moving to minus that height drags the video up by twice
        // its height; width and height must stay the same.
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, height, 0));
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 10, -height, 0));
        assertEquals(width + "x" + height, video.getWidth() + "x" + video.getHeight());
    }

    @Test
    public void serverGoneRetries15TimesThenTapReconnects() throws Exception {
        // A server of the test's own, so it can be stopped without touching the shared servers;
        // the user's socket port is pointed at it before the activity is built.
        RoomServer own = new RoomServer();
        own.start();
        login("student1").getWss().setPort(own.port());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Loop.until(() -> string(R.string.connected).contentEquals(text(R.id.connect_state)), 15000);
        int[] fails = {0};
        // Counts every connect failure the activity's client reports.
        Bradanex.getInstance().addBradanexListener(new IVVListener.IVVConnectionListener() {
            public void onConnected() {
            }

            public void onConnectFail() {
                fails[0]++;
            }

            public void onRejectedPeerMax() {
            }

            public void onKickedOff() {
            }
        });
        int port = own.port();
        own.stop();
        Loop.until(() -> fails[0] == 1, 15000);
        // After the first failure the text still reads connecting while retries go on.
        assertEquals(string(R.string.connecting), text(R.id.connect_state).toString());
        Loop.until(() -> string(R.string.disconnect).contentEquals(text(R.id.connect_state)), 40000);
        // The first failure plus one per automatic retry; with the 16 asserted below, that makes
        // 15 retries.
        assertEquals(1 + MainActivity.AUTO_RETRY_MAX, fails[0]);
        Loop.idle(1600); // longer than one retry delay: none follows
        assertEquals(16, fails[0]);

        // A new server on the old port, so the reconnect reaches the same address.
        RoomServer back = new RoomServer(port);
        back.start();
        try {
            // Tapping the disconnect text starts connecting again at once.
            click(R.id.connect_state);
            assertEquals(string(R.string.connecting), text(R.id.connect_state).toString());
            Loop.until(() -> string(R.string.connected).contentEquals(text(R.id.connect_state)), 15000);
        } finally {
            back.stop();
        }
    }

    @Test
    public void onlyTheTeacherRunsTheClass() throws Exception {
        open("student1");
        Peer other = member("s2", "student", "err");
        other.emit("classStart", json()).emit("kick", json("peerId", me()))
                .emit("silence", json("peerId", me(), "audio", false));
        // Heard holds joined plus one err for each of the three teacher-only events.
        Loop.until(() -> other.heard.size() == 4, 15000);
        assertTrue(other.last("err").getString("message").contains("only a teacher"));
        assertEquals(string(R.string.class_waiting), text(R.id.class_state).toString());
        // None of the student's events took effect: no class and no kick.
        assertFalse(a.isFinishing());
        teacher().emit("classStart", json());
        // A real teacher's classStart does start the class, which turns the microphone on.
        Loop.until(() -> icon(R.id.phone_control) == R.mipmap.ic_phone_recording, 15000);
    }

    @Test
    public void becomingAVisitorInClassStopsTheCamera() throws Exception {
        open("student1");
        Peer t = teacher("media");
        t.emit("classStart", json());
        Loop.until(() -> t.heard.contains("media"), 15000);
        t.emit("changeRole", json("peerId", me(), "role", "visitor"));
        // Turned visitor in class, the student publishes media with video and audio off, and the
        // role request reappears.
        Loop.until(() -> !t.last("media").optBoolean("video"), 15000);
        assertFalse(t.last("media").getBoolean("audio"));
        assertEquals(R.mipmap.ic_camera_enable, icon(R.id.camera_control));
        assertEquals(View.VISIBLE, a.findViewById(R.id.request_role_change).getVisibility());
        click(R.id.camera_control);
        assertEquals(string(R.string.can_not_open_campera_for_visitor), ShadowToast.getTextOfLatestToast());
    }
}
