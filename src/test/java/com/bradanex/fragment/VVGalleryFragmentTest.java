/*
 * Runs MainActivity as student1 with a teacher peer on the "ppt" channel, and checks the gallery
 * fragment. Pages load, the label reads current/total, local turns go to the teacher as {id,
 * index}, and page messages from the room move the pager. The helpers wait on the activity's
 * content fragment and on what the teacher hears. Further tests check that indexes wrap or clamp,
 * and that after classStart only a holder of the content-control grant may turn pages.
 */
package com.bradanex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;
import com.bradanex.vvroom.ContentDrawerTest;
import com.ksyun.player.now.view.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testing.Loop;
import testing.Peer;
import testing.WithServers;

/** The class room gallery: a document's pages, turned here and by the room. */
@RunWith(RobolectricTestRunner.class)
public class VVGalleryFragmentTest extends WithServers {
    private MainActivity a;
    private Peer teacher;

    /** The student enters the class room, with a teacher who hears page turns. */
    private ActivityController<MainActivity> enter() throws Exception {
        ActivityController<MainActivity> room = ContentDrawerTest.enter("student1");
        a = room.get();
        teacher = ContentDrawerTest.teacher(servers, "ppt");
        return room;
    }

    /** The teacher routes the room to the file; the gallery shows once its pages are in. */
    private ViewPager open(String fileId) throws Exception {
        // Keeps the old content fragment, so the wait below ends only once the route has replaced
        // it and the new pager has an adapter, that is, once the page list is in.
        Object before = content();
        teacher.emit("route", new JSONObject().put("url", "/room/ppt/" + fileId));
        Loop.until(() -> content() != before && content().getView() != null
                && ((ViewPager) content().getView().findViewById(R.id.vp)).getAdapter() != null, 15000);
        return content().getView().findViewById(R.id.vp);
    }

    private android.support.v4.app.Fragment content() {
        return a.getSupportFragmentManager().findFragmentById(R.id.vvrrom_content);
    }

    private String label() {
        return ((TextView) a.findViewById(R.id.tv_white_board_page)).getText().toString();
    }

    private JSONObject click(int id) throws Exception {
        // Counts what the teacher has heard so far. If nothing new arrives within 400 ms, the
        // click counts as not sent and null is returned; otherwise the last "ppt" message is
        // returned.
        int before = teacher.heard.size();
        a.findViewById(id).performClick();
        Loop.idle(400);
        return teacher.heard.size() > before ? teacher.last("ppt") : null;
    }

    private void page(String fileId, int index) throws Exception {
        // Sends a page turn the way the teacher would, whether or not the gallery is open on that
        // file.
        teacher.emit("ppt", new JSONObject().put("id", fileId).put("index", index));
    }

    @Test
    public void pagesLoadTurnAndFollowTheRoom() throws Exception {
        ActivityController<MainActivity> room = enter();
        ViewPager pager = open("101");
        assertEquals(3, pager.getAdapter().getCount());
        // Child 0 is the first page. Its loading image is gone once the page image has been set.
        View page = pager.getChildAt(0);
        Loop.until(() -> page.findViewById(R.id.loading_img).getVisibility() == View.GONE, 15000);
        ImageView image = page.findViewById(R.id.iv);
        assertTrue(image.getDrawable().getIntrinsicWidth() > 160); // the 320x240 page, not the 160x120 placeholder
        assertEquals("1/3", label());

        JSONObject sent = click(R.id.ll_white_board_next);
        assertEquals("101", sent.getString("id"));
        assertEquals(1, sent.getInt("index"));
        // The next button moves the pager as well as telling the teacher, so index 1 shows as 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", label());

        pager.setCurrentItem(2); // a swipe
        // A swipe is reported as well. The wait ends when the teacher's last "ppt" message carries
        // index 2.
        Loop.until(() -> teacher.last("ppt").optInt("index") == 2, 15000);
        assertEquals("3/3", label());

        page("101", 4); // past the end: wraps to page 2 of 3
        Loop.until(() -> pager.getCurrentItem() == 1, 15000);
        assertEquals("2/3", label());

        page("103", 1); // a page turned before this one opens it
        Loop.idle(300);
        ViewPager later = open("103");
        // The turn sent for file 103 before it was open still applies, so the two-page file opens
        // on index 1 and the label reads 2/2.
        assertEquals(1, later.getCurrentItem());
        assertEquals("2/2", label());
        teacher.close();
        room.destroy();
    }

    @Test
    public void pagesClampAtBothEndsAndAStoredIndexPastTheEndOpensTheFirst() throws Exception {
        ActivityController<MainActivity> room = enter();
        // Index 5 is sent for the two-page file 102 before it opens. Opening it lands on the first
        // page instead of wrapping, which differs from a live turn on an open file.
        page("102", 5);
        Loop.idle(300);
        ViewPager pager = open("102");
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", label());
        // Previous on the first page still sends index 0. Next past the last page sends 1 both
        // times, and the pager stays on 1.
        assertEquals(0, click(R.id.ll_white_board_pre).getInt("index"));
        assertEquals(1, click(R.id.ll_white_board_next).getInt("index"));
        assertEquals(1, click(R.id.ll_white_board_next).getInt("index"));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", label());
        teacher.close();
        room.destroy();
    }

    @Test
    public void anOpenGalleryTurnsNoPageOnceTheClassStartsWithoutAGrant() throws Exception {
        ActivityController<MainActivity> room = enter();
        ViewPager pager = open("101");
        // The class starts after the gallery is already open. From then on a turn is refused with
        // a toast, nothing reaches the teacher, and the pager stays at 0.
        teacher.emit("classStart", new JSONObject());
        Loop.until(() -> com.bradanex.vvroom.Bradanex.getInstance().isClassStarted(), 15000);
        assertNull(click(R.id.ll_white_board_next));
        assertEquals(a.getString(R.string.has_no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        teacher.emit("classOver", new JSONObject());
        Loop.idle(300);
        teacher.close();
        room.destroy();
    }

    @Test
    public void afterClassStartOnlyAGrantHolderTurnsPages() throws Exception {
        ActivityController<MainActivity> room = enter();
        teacher.emit("classStart", new JSONObject());
        Loop.until(() -> com.bradanex.vvroom.Bradanex.getInstance().isClassStarted(), 15000);
        ViewPager pager = open("101");
        assertNull(click(R.id.ll_white_board_next));
        assertEquals(a.getString(R.string.has_no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        // Action 0 is ACTION_DOWN. A pager that does not intercept it cannot be swiped to another
        // page without the grant.
        assertFalse(pager.onInterceptTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0)));

        // Grants content control to this student's peer id. Once the room object reports the
        // grant, next sends index 1 and moves the pager.
        teacher.emit("grantContentControl", new JSONObject().put("peerId", AccountManager.getInstance().getPeerId()).put("flag", true));
        Loop.until(() -> com.bradanex.vvroom.Bradanex.getInstance().getMineControlContentPermission(), 15000);
        assertEquals(1, click(R.id.ll_white_board_next).getInt("index"));
        assertEquals(1, pager.getCurrentItem());
        teacher.emit("classOver", new JSONObject());
        Loop.idle(300);
        teacher.close();
        room.destroy();
    }
}
