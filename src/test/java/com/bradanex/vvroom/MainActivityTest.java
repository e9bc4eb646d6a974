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
import com.bradanex.vvroom.modles.VVPeers;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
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
import standin.StandIns;
import testing.Loop;
import testing.Peer;

/** MainActivity's jobs, run as a student or visitor who logged in, with an outside teacher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static StandIns servers;
    ActivityController<MainActivity> controller;
    MainActivity a;
    final List<Peer> others = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new StandIns().start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @After
    public void leave() {
        others.forEach(Peer::close);
        if (!a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Logs in through the REST server, stores the user and opens the room screen. */
    static VVAuthResponse login(String password) throws Exception {
        VVAuthResponse user = VVRoomApplication.getServerAPI().login("100001", password).execute().body().getData();
        AccountManager.getInstance().setRoomId("100001");
        AccountManager.getInstance().setCurrentUser(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return user;
    }

    void open(String password) throws Exception {
        login(password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Loop.until(() -> "Connected".contentEquals(text(R.id.connect_state)), 5000);
    }

    Peer member(String peerId, String role, String... events) throws Exception {
        Peer p = Peer.inRoom(servers.room.port(), "100001", peerId, role, events);
        others.add(p);
        Loop.until(() -> p.socket.connected(), 5000);
        return p;
    }

    Peer teacher(String... events) throws Exception {
        Peer t = member("teacher-" + others.size(), "teacher", events);
        Loop.idle(100);
        return t;
    }

    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    String me() {
        return AccountManager.getInstance().getPeerId();
    }

    CharSequence text(int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    int icon(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinShowsConnectingThenConnected() throws Exception {
        login("student1");
        synchronized (servers.room) { // the server cannot answer yet
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            a = controller.get();
            assertEquals("Connecting…", text(R.id.connect_state).toString());
        }
        Loop.until(() -> "Connected".contentEquals(text(R.id.connect_state)), 5000);
        assertEquals("Welcome, Student", text(R.id.vvroom_welcome).toString());
    }

    @Test
    public void chatSendsReceivesAndCountsUnread() throws Exception {
        open("student1");
        Peer t = teacher("chat");
        RecyclerView list = a.findViewById(R.id.chat_message);
        assertEquals(View.GONE, list.getVisibility());

        t.emit("chat", json("userName", "Teacher", "text", "hello"));
        t.emit("chat", json("userName", "Teacher", "text", "again"));
        Loop.until(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertEquals("2", text(R.id.chat_new_msg).toString());

        click(R.id.chat_toggle);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.chat_new_msg).getVisibility());
        EditText input = a.findViewById(R.id.msg_content);
        input.setText("   ");
        click(R.id.msg_send);
        input.setText(" hi all ");
        click(R.id.msg_send);
        Loop.until(() -> t.heard.contains("chat"), 5000);
        assertEquals("hi all", t.last("chat").getString("text"));
        assertEquals(1, t.heard.size());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());

        t.emit("chat", json("userName", "Teacher", "text", "seen"));
        Loop.until(() -> list.getAdapter().getItemCount() == 4, 5000);
        assertEquals(View.GONE, a.findViewById(R.id.chat_new_msg).getVisibility());
        click(R.id.chat_toggle);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void membersDrawerListsByRoleAndCounts() throws Exception {
        member("v1", "visitor");
        member("s1", "student");
        open("student1");
        member("tu1", "tutor");
        member("te1", "teacher");
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END);
        RecyclerView list = a.findViewById(R.id.room_members);
        Loop.until(() -> list.getAdapter().getItemCount() == 4, 5000);
        assertEquals("Members(4)", text(R.id.room_member_trigger).toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.displayName)).getText().toString());
        }
        assertEquals(List.of("te1", "tu1", "s1", "v1"), names);

        others.remove(0).close();
        Loop.until(() -> list.getAdapter().getItemCount() == 3, 5000);
        assertEquals("Members(3)", text(R.id.room_member_trigger).toString());
    }
}
