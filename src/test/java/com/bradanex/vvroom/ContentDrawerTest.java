/*
 * Tests MainActivity's files drawer, the routes it follows and courseware upload, with a student
 * logged in through the test servers and the teacher joined as an outside Peer. Clicking a drawer
 * row switches the content area and sends the route to the room. A route emitted by the teacher
 * switches the content without the drawer, and both end in the fragment held in vvrrom_content.
 * Upload needs the content-control grant, goes through an image picker and then tells the room
 * with addFile. enter() comes before teacher(), whose wait needs the app to see the teacher join.
 */
package com.bradanex.vvroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanex.fragment.VVContentPeerFragment;
import com.bradanex.fragment.VVGalleryFragment;
import com.bradanex.fragment.VVHtmlPPTFragment;
import com.bradanex.fragment.VVPlayerFragment;
import com.bradanex.fragment.VVScreenShareFragment;
import com.bradanex.fragment.VVWhiteBoardFragment;
import com.bradanex.utils.RetrofitFactory;
import com.bumptech.glide.Glide;
import com.donkingliang.imageselector.ImageSelectorActivity;
import com.ksyun.player.now.model.RoomFile;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import standin.StandIns;
import testing.Loop;
import testing.Peer;
import testing.WithServers;

/** The class room's files drawer, the routes it follows, and courseware upload. */
@RunWith(RobolectricTestRunner.class)
public class ContentDrawerTest extends WithServers {

    /** Logs in to the class room as the app does and enters MainActivity, joined. */
    public static ActivityController<MainActivity> enter(String password) throws Exception {
        // Logs in by password through the app's server API, then stores the room and user where
        // the activity reads them on setup.
        VVAuthResponse user = VVRoomApplication.getServerAPI().login("100001", password).execute().body().getData();
        AccountManager.getInstance().setRoomId("100001");
        AccountManager.getInstance().setCurrentUser(user);
        // Permissions are granted up front so setup does not stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> room = Robolectric.buildActivity(MainActivity.class).setup();
        // Joined means the connection state text shows the connected string.
        Loop.until(() -> ((TextView) room.get().findViewById(R.id.connect_state)).getText().toString()
                .equals(room.get().getString(R.string.connected)), 10000);
        return room;
    }

    /** The teacher, an outside member, once the app has heard it join. */
    public static Peer teacher(StandIns servers, String... events) throws Exception {
        // joined is added to the events the teacher records because the wait below needs it. The
        // wait also needs the app to list the teacher as a user.
        String[] heard = java.util.Arrays.copyOf(events, events.length + 1);
        heard[events.length] = "joined";
        Peer teacher = Peer.inRoom(servers.room.port(), "100001", "teacher", "teacher", heard);
        Loop.until(() -> teacher.last("joined") != null && Bradanex.getInstance().getVVUser("teacher") != null, 15000);
        return teacher;
    }

    private static RecyclerView.ViewHolder row(MainActivity a, int position) {
        RecyclerView files = a.findViewById(R.id.room_files);
        // Scrolling and idling bind the row; a position that is not bound gives null.
        files.scrollToPosition(position);
        Loop.idle(100);
        return files.findViewHolderForAdapterPosition(position);
    }

    private static String title(MainActivity a, int position) {
        return ((TextView) row(a, position).itemView.findViewById(R.id.file_name)).getText().toString();
    }

    private static Fragment content(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content);
    }

    private static void openDrawer(MainActivity a) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and the idle lets the list reload started by opening
        // it finish.
        Loop.idle(800);
    }

    @Test
    public void drawerListsFilesAndOpensTheClickedOne() throws Exception {
        Glide.tearDown(); // Glide outlives the application of an earlier test
        ActivityController<MainActivity> room = enter("student1");
        MainActivity a = room.get();
        Peer teacher = teacher(servers, "route");
        RecyclerView files = a.findViewById(R.id.room_files);
        assertEquals(1, files.getItemDecorationCount());
        Loop.until(() -> new File(Glide.getPhotoCacheDir(a), "journal").exists()
                && Glide.getPhotoCacheDir(a).list().length > 6, 10000); // first pages of 6 documents/images

        int count = files.getAdapter().getItemCount(); // 3 fixed rows, 13 seeded files, and uploads
        assertTrue(count >= 16);
        assertEquals(a.getString(R.string.white_board), title(a, 0));
        assertEquals(a.getString(R.string.screen_share), title(a, 1));
        assertEquals(a.getString(R.string.room_upload), title(a, 2));
        // Seeded files follow the three fixed rows, so the first file is row 3.
        assertEquals("Optics lesson.pptx", title(a, 3));
        assertEquals("Data.xyz", title(a, 15));

        // Clicking a file switches the content here and also sends the route to the room.
        row(a, 3).itemView.performClick();
        Loop.until(() -> teacher.last("route") != null, 15000);
        assertEquals("/room/ppt/101", teacher.last("route").getString("url"));
        assertTrue(content(a) instanceof VVGalleryFragment);

        row(a, 13).itemView.performClick(); // Listening.mp3
        Loop.until(() -> teacher.last("route").optString("url").equals("/room/music/111"), 15000);
        assertTrue(content(a) instanceof VVPlayerFragment);

        // Data.xyz has no viewer, so the app toasts and keeps the current content.
        row(a, 15).itemView.performClick();
        Loop.idle(300);
        assertEquals(a.getString(R.string.media_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(content(a) instanceof VVPlayerFragment);

        // opening the drawer loads the list again: a file added meanwhile shows
        RetrofitFactory.getInstence().API().postImages("100001", List.of(MultipartBody.Part.createFormData("file",
                "Added.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{1})))).execute();
        openDrawer(a);
        // The added file appears after every earlier row, at index count.
        Loop.until(() -> files.getAdapter().getItemCount() == count + 1, 15000);
        assertEquals("Added.png", title(a, count));
        teacher.close();
        room.destroy();
    }

    @Test
    public void slidesOpenTheSettingsPageAndTellTheRoom() throws Exception {
        ActivityController<MainActivity> room = enter("student1");
        MainActivity a = room.get();
        Peer teacher = teacher(servers, "route");
        RecyclerView files = a.findViewById(R.id.room_files);
        // Waits until the list has loaded past row 14.
        Loop.until(() -> files.getAdapter().getItemCount() > 14, 15000);
        assertEquals("Animated slides", title(a, 14));
        row(a, 14).itemView.performClick();
        Loop.until(() -> teacher.last("route") != null, 15000);
        // A slides file routes to /room/htmlppt followed by its id.
        assertEquals("/room/htmlppt/16830178", teacher.last("route").getString("url"));
        assertTrue(content(a) instanceof VVHtmlPPTFragment);

        WebView web = a.findViewById(R.id.webview);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes a phone link
        // The app takes a tel: link itself instead of loading it in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        String page = shadowOf(web).getLastLoadedUrl();
        // The slides page address comes from the vvroom.htmlppt system property and is served by
        // the test REST server; the fetched page must show an active slide.
        assertEquals(System.getProperty("vvroom.htmlppt"), page);
        assertTrue(page.startsWith(servers.rest.url()));
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("class=\"slide on\""));
        }
        for (int button : new int[]{R.id.ll_white_board_pre, R.id.ll_white_board_next}) {
            // The reset makes each button's check see only the toast its own click made.
            ShadowToast.reset();
            a.findViewById(button).performClick();
            assertEquals(a.getString(R.string.not_imple_now), ShadowToast.getTextOfLatestToast());
        }
        teacher.close();
        room.destroy();
    }

    @Test
    public void routesFromOthersSwitchTheContent() throws Exception {
        ActivityController<MainActivity> room = enter("student1");
        MainActivity a = room.get();
        Peer teacher = teacher(servers);
        Object[][] routes = {
                {"/room/canvas", VVWhiteBoardFragment.class},
                {"/room/ppt/101", VVGalleryFragment.class},
                {"/room/image/106", VVGalleryFragment.class},
                {"/room/htmlppt/16830178", VVHtmlPPTFragment.class},
                {"/room/video/109?method=1", VVPlayerFragment.class},
                {"/room/music/111", VVPlayerFragment.class},
                {"/room/screenshare", VVScreenShareFragment.class},
                {"/room/peer/teacher", VVContentPeerFragment.class},
        };
        // Each route the teacher emits switches the content to the listed fragment class, in
        // order.
        for (Object[] route : routes) {
            teacher.emit("route", new JSONObject().put("url", route[0]));
            Loop.until(() -> ((Class<?>) route[1]).isInstance(content(a)), 15000);
        }
        // After /room/peer/teacher, the peer shown in the content area is teacher.
        assertEquals("teacher", VVRoomApplication.getPeerIdInContentView());

        teacher.emit("route", new JSONObject().put("url", "/room/video/110?method=1"));
        Loop.until(() -> content(a) instanceof VVPlayerFragment, 15000);
        // Leaving peer content clears that id, and the player's arguments carry file id 110 and
        // method 1 taken from the route's query.
        assertNull(VVRoomApplication.getPeerIdInContentView());
        assertEquals("110", ((RoomFile) content(a).getArguments().getSerializable("ARG_VVROOM_FILE")).getId());
        assertEquals("1", content(a).getArguments().getSerializable("ARG_VVROOM_METHOD"));

        // A bare /room route removes the content fragment.
        teacher.emit("route", new JSONObject().put("url", "/room"));
        Loop.until(() -> content(a) == null, 15000);
        teacher.close();
        room.destroy();
    }

    @Test
    public void uploadWithGrantSendsPickedImagesAndTellsTheRoom() throws Exception {
        ActivityController<MainActivity> room = enter("student1");
        MainActivity a = room.get();
        Peer teacher = teacher(servers, "addFile");
        // The grant names this student's peer id; the wait ends when the app records its own
        // content-control permission.
        teacher.emit("grantContentControl", new JSONObject().put("peerId", AccountManager.getInstance().getPeerId()).put("flag", true));
        Loop.until(() -> Bradanex.getInstance().getMineControlContentPermission(), 15000);

        // The picker reads the app's external pictures folder, which gets one PNG from the test
        // resources and one text file.
        File pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Files.copy(getClass().getResourceAsStream("/files/diagram.png"), new File(pictures, "board.png").toPath());
        Files.write(new File(pictures, "notes.txt").toPath(), new byte[]{1});
        RecyclerView files = a.findViewById(R.id.room_files);
        Loop.until(() -> files.getAdapter().getItemCount() > 3, 15000);
        int count = files.getAdapter().getItemCount();
        // Row 2 is the upload row; with the grant, it starts the image picker for a result.
        row(a, 2).itemView.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<ImageSelectorActivity> picker = Robolectric.buildActivity(ImageSelectorActivity.class, pick).setup();
        ViewGroup screen = picker.get().findViewById(android.R.id.content);
        // The picker's list is the first child of its first content child, and it shows one entry.
        ListView list = (ListView) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // Picking the entry finishes the picker, and its result is handed back to the activity by
        // hand.
        list.performItemClick(null, 0, 0);
        assertTrue(picker.get().isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

        // The room hears addFile with the uploaded title, and reopening the drawer lists the file
        // last.
        Loop.until(() -> teacher.last("addFile") != null, 10000);
        JSONObject added = teacher.last("addFile").getJSONObject("uploadFile");
        assertEquals("board.png", added.getString("title"));
        openDrawer(a);
        Loop.until(() -> files.getAdapter().getItemCount() == count + 1, 15000);
        assertEquals("board.png", title(a, count));

        // the same picture sent where the server refuses it: the user is told, the room hears nothing
        AccountManager.getInstance().setRoomId("999999"); // a room the server does not know
        // A hand-built picker result that carries the picture's path under select_result.
        shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new java.util.ArrayList<>(List.of(new File(pictures, "board.png").getPath()))));
        // Waits for the toast the app shows when the upload fails.
        Loop.until(() -> "上传失败，请确认网络连接...".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The idle gives a stray addFile time to arrive; only the first upload's is heard.
        Loop.idle(300);
        assertEquals(1, teacher.heard.stream().filter("addFile"::equals).count());
        teacher.close();
        room.destroy();
    }

    @Test
    public void uploadWithoutGrantOnlyToasts() throws Exception {
        ActivityController<MainActivity> room = enter("student1");
        MainActivity a = room.get();
        // The upload row's click starts no picker without the grant.
        row(a, 2).itemView.performClick();
        Loop.idle(200);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("您当前没有权限，请先申请", ShadowToast.getTextOfLatestToast());
        room.destroy();
    }
}
