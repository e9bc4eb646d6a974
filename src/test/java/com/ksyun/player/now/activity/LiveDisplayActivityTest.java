/*
 * Drives LiveDisplayActivity under Robolectric inside the LiveRoom fixture. Tests open the screen
 * with enter for a room id and login, push room events with teacherSends and read what the
 * activity sent from the teacher peer's last message of each kind. Assertions look at the class
 * clock text, the cover image, the visible fragment and the player. Room 200001 plays on entry,
 * while 200002 waits for a classbegin. The main looper is advanced by hand to move the clock and
 * run posted work.
 */
package com.ksyun.player.now.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ksyun.player.now.R;
import com.ksyun.player.now.fragment.CoursewareFragment;
import com.ksyun.player.now.fragment.VVGalleryFragment;
import com.ksyun.player.now.fragment.VVPlayerFragment;
import com.ksyun.player.now.model.LiveBradanex;
import com.ksyun.player.now.utils.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testing.LiveRoom;
import testing.Loop;
import testing.Peer;

@RunWith(RobolectricTestRunner.class)
public class LiveDisplayActivityTest extends LiveRoom {

    /**
     * The class time text: noclass outside a class, the started format while one runs.
     */
    private String clock(LiveDisplayActivity a) {
        return ((TextView) a.findViewById(R.id.tv_classtime)).getText().toString();
    }

    private int cover(LiveDisplayActivity a) {
        return a.findViewById(R.id.cover_img).getVisibility();
    }

    /**
     * The first visible fragment in the manager's order, or null if none is visible.
     */
    private Fragment shown(LiveDisplayActivity a) {
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        return null;
    }

    @Test
    public void autoplayRoomPlaysTheStreamWithoutCover() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        // The player can still be null before playback begins, so it is checked first.
        Loop.until(() -> player() != null && player().isPlaying(), 15000);
        assertEquals(View.GONE, cover(a));
        // Playback in this room runs even though no class has begun.
        assertEquals(string(R.string.noclass), clock(a));
    }

    @Test
    public void classbeginStartsClockAndPlaybackClassendStopsWithCoverAndDialog() throws Exception {
        LiveDisplayActivity a = enter("200002", "evening1");
        // Half a second with no class leaves the cover shown and nothing playing.
        Loop.idle(500);
        assertEquals(View.VISIBLE, cover(a));
        assertFalse(player().isPlaying());

        teacherSends("classbegin", "{roomStart: true}");
        // Checked without waiting: playback and the clock start on classbegin.
        assertEquals(View.GONE, cover(a));
        assertTrue(player().isPlaying());
        assertEquals(string(R.string.live_class_started, 0, 0, 0), clock(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(string(R.string.live_class_started, 0, 0, 1), clock(a));

        teacherSends("classend", "{}");
        // classend releases the player, shows the cover again and opens the class-ended dialog.
        assertNull(player());
        assertEquals(View.VISIBLE, cover(a));
        assertEquals(string(R.string.noclass), clock(a));
        AlertDialog ended = Dialog.getDialogInstance(a).getAlertDialog();
        assertTrue(ended.isShowing());
        assertEquals(string(R.string.classEnd), shadowOf(ended).getMessage().toString());
    }

    @Test
    public void clockShowsHoursMinutesSecondsAndStopsAtClassend() throws Exception {
        LiveDisplayActivity a = enter("200002", "evening1");
        teacherSends("classbegin", "{roomStart: true}");
        // 3725 one-second steps give 3725 = 3600 + 120 + 5, i.e. 1 h 2 min 5 s.
        for (int s = 0; s < 3725; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(string(R.string.live_class_started, 1, 2, 5), clock(a));
        teacherSends("classend", "{}");
        // Three more seconds after classend still show noclass, so the clock stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(string(R.string.noclass), clock(a));
    }

    @Test
    public void loginedIntoRunningClassStartsClockAndPlayback() throws Exception {
        // A teacher peer of the test's own for room 200002, joined before the activity.
        teacher = member("200002", "Lecturer", "teacher");
        Loop.idle(300);
        // roomStartDuration tells a late joiner how long the class has run.
        teacherSends("classbegin", "{roomStart: true, roomStartDuration: 60000}");
        LiveDisplayActivity a = enter("200002", "evening1");
        Loop.until(() -> player().isPlaying(), 15000);
        assertEquals(View.GONE, cover(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // counted on from the class time the server gives: a minute and a few seconds
        String minute = string(R.string.live_class_started, 0, 1, 0);
        // Drops the last character of the 0:1:0 text, so a clock anywhere from one minute to one
        // minute nine seconds passes.
        assertTrue(clock(a), clock(a).startsWith(minute.substring(0, minute.length() - 1)));
    }

    @Test
    public void aNameWithSpaceAndAmpersandJoinsUnderThatName() throws Exception {
        enter("200001", "live1", "Ann & Bo");
        // The name must reach the teacher with its space and ampersand unchanged.
        assertEquals("Ann & Bo", teacher.last("memberJoin").getJSONObject("memberInfo").getString("displayName"));
    }

    @Test
    public void kickmemberFinishesOnlyTheKickedMember() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        Peer bo = member("200001", "Bo", "student");
        // lastIndexOf above 0 means a memberJoin after the first one, here Bo's.
        Loop.until(() -> teacher.heard.lastIndexOf("memberJoin") > 0, 15000);
        String boId = teacher.last("memberJoin").getJSONObject("memberInfo").getString("memberId");
        // The payload key is membeId; kicking Bo leaves this screen open.
        teacherSends("kickmember", "{membeId: '" + boId + "'}");
        assertFalse(a.isFinishing());

        teacherSends("kickmember", "{membeId: '" + myId + "'}");
        assertEquals(string(R.string.kickPeopl), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        bo.close();
    }

    @Test
    public void disablechatGreysTheBoxAndRefusesSendUntilEnabled() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        EditText box = a.findViewById(R.id.et_chattext);
        // Type 0 mutes everyone; a send while muted gives a toast and nothing reaches the teacher
        // within 300 ms.
        teacherSends("disablechat", "{type: 0}");
        assertFalse(box.isEnabled());
        box.setText("hi");
        a.findViewById(R.id.tv_sendchat).performClick();
        assertEquals("您已被禁言", ShadowToast.getTextOfLatestToast());
        Loop.idle(300);
        assertNull(teacher.last("chatMessage"));

        teacherSends("enablechat", "{type: 0}");
        assertTrue(box.isEnabled());
        assertEquals(string(R.string.live_edit_prohibition_content), ShadowToast.getTextOfLatestToast());

        // Type 1 mutes the users listed, here this user.
        teacherSends("disablechat", "{type: 1, users: ['" + myId + "']}");
        assertFalse(box.isEnabled());
        teacherSends("enablechat", "{type: 1, users: ['" + myId + "']}");
        assertTrue(box.isEnabled());
        // The box still holds "hi" from before, so this send goes through once chat is enabled.
        a.findViewById(R.id.tv_sendchat).performClick();
        Loop.until(() -> teacher.last("chatMessage") != null, 15000);
    }

    @Test
    public void chatSendsReceivesDropsOwnEchoAndShowsJoinLeave() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        RecyclerView list = a.findViewById(R.id.rv_chatlist);
        EditText box = a.findViewById(R.id.et_chattext);
        // Spaces alone add no row.
        box.setText("   ");
        a.findViewById(R.id.tv_sendchat).performClick();
        assertEquals(0, list.getAdapter().getItemCount());

        box.setText("hello");
        a.findViewById(R.id.tv_sendchat).performClick();
        Loop.until(() -> teacher.last("chatMessage") != null, 15000);
        assertEquals("hello", teacher.last("chatMessage").getString("message"));
        Loop.idle(300);
        // After the teacher has the message and 300 ms more, the list holds one row for it.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 0).contains("hello"));

        teacherSends("chatMessage", "{type: 'txt', message: 'welcome'}");
        assertEquals(2, list.getAdapter().getItemCount());
        // A teacher message shows the sender's name and the text.
        assertTrue(rowText(list, 1), rowText(list, 1).contains("Lecturer") && rowText(list, 1).contains("welcome"));

        Peer bo = member("200001", "Bo", "student");
        // Bo's joining and leaving each add a row naming Bo.
        Loop.until(() -> list.getAdapter().getItemCount() == 3, 15000);
        assertTrue(rowText(list, 2), rowText(list, 2).contains("Bo"));
        bo.close();
        Loop.until(() -> list.getAdapter().getItemCount() == 4, 15000);
        assertTrue(rowText(list, 3), rowText(list, 3).contains("Bo"));
    }

    @Test
    public void detailsTabShowsTheSummary() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        a.findViewById(R.id.rb_detail).performClick();
        WebView web = a.findViewById(R.id.tv_detailas);
        // The detail tab loads the room summary into the WebView as data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A live lecture on optics"));
    }

    @Test
    public void coursewareTabListsRoomFilesAndFollowsChanges() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        a.findViewById(R.id.rb_courseware).performClick();
        RecyclerView files = a.findViewById(R.id.rv_filelist);
        Loop.until(() -> files.getAdapter().getItemCount() == 5, 15000);
        assertTrue(rowText(files, 0).contains("Optics lesson.pptx"));

        // Type 1 appends a file at the end, position 5; type 0 removes the file with that id, here
        // the first row, so Worksheet.pdf moves up to row 0.
        teacherSends("coursewarechange", "{type: 1, data: {id: 104, title: 'Reading notes.docx', mime: 'docx', ext: 'docx'}}");
        assertEquals(6, files.getAdapter().getItemCount());
        assertTrue(rowText(files, 5).contains("Reading notes.docx"));
        teacherSends("coursewarechange", "{type: 0, data: {id: 101}}");
        assertEquals(5, files.getAdapter().getItemCount());
        assertTrue(rowText(files, 0).contains("Worksheet.pdf"));

        // a row shown again for another file keeps neither that file's icon nor its highlight
        teacherSends("coursewarechange", "{type: 1, data: {id: 112, title: 'Data.xyz', mine: 'xyz'}}");
        RecyclerView.Adapter rows = files.getAdapter();
        // One holder bound to row 0, then to the new file at 5, then to row 0 again: the icon is
        // cleared and the background is back to the one the holder had when made.
        RecyclerView.ViewHolder row = rows.createViewHolder(files, 0);
        android.graphics.drawable.Drawable plain = row.itemView.getBackground();
        rows.bindViewHolder(row, 0);
        rows.bindViewHolder(row, 5);
        assertNull(((android.widget.ImageView) row.itemView.findViewById(R.id.icon_file)).getDrawable());
        rows.bindViewHolder(row, 0);
        assertEquals(plain, row.itemView.getBackground());
    }

    @Test
    public void leavingBeforeTheRepliesTakesEveryListenerOffTheSocket() throws Exception {
        LiveDisplayActivity first = enter("200001", "live1");
        // Holding the REST server's monitor keeps the file list reply back while the first screen
        // is destroyed.
        synchronized (servers.rest) { // the file list is asked for and held
            first.findViewById(R.id.rb_courseware).performClick();
            live.pause().stop().destroy();
        }
        Loop.idle(1000);
        LiveDisplayActivity a = enter("200001", "live1");
        // The socket the live client hands out, captured so its listeners can be checked after
        // both screens are gone.
        io.socket.client.Socket socket = LiveBradanex.getInstance().getSocket(null, null, null, null, null);
        a.findViewById(R.id.rb_courseware).performClick();
        Thread.sleep(1500); // the file list is answered, not yet handled
        synchronized (servers.rest) { // its first pages are asked for and held
            // Handling the held reply asks for the first pages, which the lock holds back while
            // this screen is destroyed too.
            shadowOf(Looper.getMainLooper()).idle();
            live.pause().stop().destroy();
            // Cleared so later teardown finds no screen to destroy again.
            live = null;
        }
        Loop.idle(1000);
        // None of these events may keep a listener after both screens are destroyed.
        for (String event : new String[]{"connect", "err", "logined", "memberJoin", "chatMessage", "classbegin", "coursewarechange"}) {
            assertFalse(event, socket.hasListeners(event));
        }
    }

    @Test
    public void documentOpensGalleryFollowingRoomPagesAndMediaOpensPlayer() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        // A second teacher-role peer in the room, used to move the shared document's page.
        Peer classroom = Peer.inRoom(servers.room.port(), "200001", "lecturer-pc", "teacher");
        a.findViewById(R.id.rb_courseware).performClick();
        RecyclerView files = a.findViewById(R.id.rv_filelist);
        Loop.until(() -> files.getAdapter().getItemCount() == 5, 15000);
        rowText(files, 0);
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shown(a) instanceof VVGalleryFragment);
        TextView page = a.findViewById(R.id.tv_white_board_page);
        // The first file is shown as a gallery of three pages, starting at 1/3.
        Loop.until(() -> "1/3".equals(page.getText().toString()), 15000);
        a.findViewById(R.id.ll_white_board_next).performClick();
        assertEquals("2/3", page.getText().toString());
        a.findViewById(R.id.ll_white_board_pre).performClick();
        assertEquals("1/3", page.getText().toString());

        // Page index 2 counts from zero, so the gallery moves to 3/3.
        classroom.emit("ppt", new JSONObject("{id: '101', index: 2}"));
        Loop.until(() -> "3/3".equals(page.getText().toString()), 15000);
        classroom.close();

        // The back control in the gallery returns to the courseware list, where row 3 opens the
        // player.
        shown(a).getView().findViewById(R.id.ll_break).performClick();
        assertTrue(shown(a) instanceof CoursewareFragment);
        rowText(files, 3);
        files.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(shown(a) instanceof VVPlayerFragment);
    }

    @Test
    public void fullScreenMuteVolumeKeysAndBackConfirm() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        View below = a.findViewById(R.id.ll_below);
        a.findViewById(R.id.ll_screen_change).performClick();
        // Full screen hides the lower panel and turns to landscape; a second tap restores
        // portrait.
        assertEquals(View.GONE, below.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        a.findViewById(R.id.ll_screen_change).performClick();
        assertEquals(View.VISIBLE, below.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        a.findViewById(R.id.ll_volumn).performClick();
        // The volume control mutes the player to 0 and a second tap restores 1.
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0f);
        a.findViewById(R.id.ll_volumn).performClick();
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);

        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        // Each volume key is consumed and moves the music stream one step, 5 to 4 and back to 5.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back is consumed and asks first; the screen finishes only on the positive button.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertFalse(a.isFinishing());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkLossShowsLoadingDialogUntilConnectedAgain() throws Exception {
        LiveDisplayActivity a = enter("200001", "live1");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi or mobile network info, the connectivity broadcast shows the loading
        // dialog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Loop.idle(100);
        AlertDialog loading = Dialog.getDialogInstance(a).getAlertDialog();
        assertTrue(loading.isShowing());

        // The link comes back: the live IM socket connects again.
        io.socket.client.Socket socket = LiveBradanex.getInstance().getSocket(null, null, null, null, null);
        // Reconnecting the socket dismisses the loading dialog.
        socket.disconnect();
        socket.connect();
        Loop.until(() -> !loading.isShowing(), 15000);
    }
}
