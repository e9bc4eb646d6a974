/*
 * Drives MainActivity's whiteboard end to end as a joined student, with the teacher as an outside
 * Peer on the test room server that emits room events and records what the app sends. Each test
 * joins, has the teacher route the content area to a board, then acts through taps and finger
 * drags dispatched to the window. It checks the strokes OperationUtils keeps per board id, pixels
 * rendered with native graphics, and the drawPath, drawIndex and drawPages events the teacher
 * hears. setUp resets the room to one blank, upright page, and join must come before route, page
 * and drag.
 */
package com.bradanex.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradanex.fragment.VVGalleryFragment;
import com.bradanex.fragment.VVWhiteBoardFragment;
import com.bradanex.vvroom.Bradanex;
import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;
import com.github.guanpy.wblib.bean.DrawPenStr;
import com.github.guanpy.wblib.bean.DrawPoint;
import com.github.guanpy.wblib.bean.Point;
import com.github.guanpy.wblib.utils.OperationUtils;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import testing.Loop;
import testing.Peer;
import testing.WithServers;

/** A student in MainActivity on the room's whiteboard; the teacher is an outside peer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteBoardTest extends WithServers {
    /**
     * Board ids are the content route plus the page index; OperationUtils keeps strokes under
     * these ids.
     */
    private static final String BOARD0 = "room/canvas?index=0";
    private static final String BOARD1 = "room/canvas?index=1";
    private Peer teacher;
    private ActivityController<MainActivity> controller;
    /**
     * Counts the drawPath events nextPath has already handed out, so successive calls return
     * successive sends in order.
     */
    private int heardPaths;

    @Before public void setUp() throws Exception {
        // Media players report a 60 s duration with no preparation delay, so player content opened
        // by a route can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The shared OperationUtils instance is initialised before each test; saved() reads its
        // stroke lists.
        OperationUtils.getInstance().init();
        // The teacher joins as peer t1 and records only the listed events; heard, payloads and
        // last() see nothing else.
        teacher = Peer.inRoom(servers.room.port(), "100001", "t1", "teacher", "newPeer", "drawPath", "drawIndex", "drawPages");
        // the room as new: class not running, one blank page at index 0, upright
        teacher.emit("classOver", new JSONObject()).emit("drawPages", new JSONObject().put("pages", 1))
                .emit("drawIndex", new JSONObject().put("index", 0))
                .emit("drawOri", new JSONObject().put("id", BOARD0).put("ori", "0"))
                .emit("drawOri", new JSONObject().put("id", "room/canvas?index=2").put("ori", 0))
                .emit("drawPath", new JSONObject().put("actiontype", 2).put("drawBoardId", BOARD0).put("drawBoardApplyAll", true));
        // Gives the server time to apply the reset before the test emits more or the student
        // joins.
        Thread.sleep(300);
    }

    @After public void tearDown() {
        if (controller != null) {
            // Drives the activity down through pause, stop and destroy; a test that never joins
            // leaves controller null.
            controller.pause().stop().destroy();
        }
        teacher.close();
    }

    private void join() throws Exception {
        AccountManager.getInstance().setRoomId("100001");
        // The student logs in through the app's server API, so the current user carries the
        // server's data as after a real login.
        AccountManager.getInstance().setCurrentUser(VVRoomApplication.getServerAPI().login("100001", "student1").execute().body().getData());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The teacher hearing newPeer means the student has entered the room, so later emits reach
        // it.
        Loop.until(() -> teacher.last("newPeer") != null, 15000);
    }

    private View route(String url, Class<?> fragment) throws Exception {
        // The wait ends when the content fragment is of the expected class, and the short idle
        // lets its pager lay out pages.
        teacher.emit("route", new JSONObject().put("url", url));
        Loop.until(() -> fragment.isInstance(content()), 15000);
        Loop.idle(100);
        return content().getView();
    }

    private Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.vvrrom_content);
    }

    private VVDrawPenView page(View root, String boardId, int penId) {
        // Only the pager's current child views are searched, so a page not yet created gives null.
        // penId picks the drawing view inside a page: db_view on the whiteboard, iv on a gallery
        // sheet.
        ViewPager pager = root.findViewById(R.id.vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            VVDrawPenView pen = pager.getChildAt(i).findViewById(penId);
            if (boardId.equals(pen.getDrawBoardId())) {
                return pen;
            }
        }
        return null;
    }

    /** A finger drawn over the window from (x1, y1) to (x2, y2) of the view, in steps. */
    private void drag(View view, float x1, float y1, float x2, float y2) {
        // Touches use window coordinates, so the view's offset in the window is added to every
        // point.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Dispatching to the decor view sends each event through the whole view tree, which lets
        // the ViewPager intercept a swipe when drawing is off.
        View decor = controller.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
        // Eight moves 20 ms apart. For a drag from (40,120) to (120,180), move 4 is at (80,150)
        // relative to the view.
        for (int i = 1; i <= 8; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    at[0] + x1 + (x2 - x1) * i / 8, at[1] + y1 + (y2 - y1) * i / 8, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2, 0));
        // Lets work posted by the touch handlers run before the caller checks strokes or pixels.
        Loop.idle(50);
    }

    private static int pixel(View view, int x, int y) {
        // The view draws itself into a fresh bitmap; real pixel values depend on the NATIVE
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private JSONObject nextPath() {
        // Waits until the teacher has heard more drawPath events than have been handed out.
        Loop.until(() -> teacher.heard.stream().filter("drawPath"::equals).count() > heardPaths, 15000);
        heardPaths++;
        // n counts only drawPath entries, and heard and payloads share an index. For heard
        // [newPeer, drawPath, drawIndex, drawPath] with heardPaths 2, this returns payloads[3].
        for (int i = 0, n = 0; i < teacher.heard.size(); i++) {
            if (teacher.heard.get(i).equals("drawPath") && ++n == heardPaths) {
                return teacher.payloads.get(i);
            }
        }
        throw new AssertionError();
    }

    private static List<DrawPoint> saved(String boardId) {
        return OperationUtils.getInstance().getSavePoints(boardId);
    }

    /**
     * A teacher pen message in blue at size 4. w and h give the sender's canvas size, which the
     * receiver scales from.
     */
    private static JSONObject pen(String board, int w, int h, int[]... points) throws Exception {
        JSONArray pos = new JSONArray();
        for (int[] p : points) {
            pos.put(new JSONObject().put("x", p[0]).put("y", p[1]));
        }
        return new JSONObject().put("drawBoardId", board).put("actiontype", 1).put("pentype", 1).put("color", "#0000FF")
                .put("pensize", 4).put("width", w).put("height", h).put("pos", pos);
    }

    @Test public void strokesAreKeptPaintedSentAndCleared() throws Exception {
        join();
        View root = route("/room/canvas", VVWhiteBoardFragment.class);
        VVDrawPenView board = page(root, BOARD0, R.id.db_view);
        // The canvas must be measured, because its width is what outgoing messages carry and what
        // incoming ones are scaled to.
        assertTrue(board.getCanvasWidth() > 0 && board.getCanvasHeight() > 0);

        root.findViewById(R.id.board_control_pen).performClick();
        drag(board, 40, 120, 120, 180);
        int[] at = new int[2]; board.getLocationInWindow(at);
        // A fresh board's pen defaults to red at width 4.
        DrawPoint stroke = saved(BOARD0).get(0);
        assertEquals(1, stroke.getType());
        assertEquals(Color.RED, stroke.getDrawPenStr().getColor());
        assertEquals(4, stroke.getDrawPenStr().getStrokeWidth(), 0);
        // The drag's last point, (120,180), is painted red.
        assertEquals(Color.RED, pixel(board, 120, 180));
        JSONObject sent = nextPath();
        assertEquals(1, sent.getInt("pentype"));
        assertEquals("#FF0000", sent.getString("color"));
        // Messages carry the sender's canvas width so a receiver can scale.
        assertEquals(board.getCanvasWidth(), sent.getInt("width"));
        // Points go out in this canvas's units, so the last position equals the drag end unscaled.
        // JSONObject has no equals, hence the toString comparison.
        assertEquals(new JSONObject().put("x", 120).put("y", 180).toString(),
                sent.getJSONArray("pos").getJSONObject(sent.getJSONArray("pos").length() - 1).toString());

        // One tap each on colour and size moves the pen to blue and width 8, as the asserts below
        // expect.
        root.findViewById(R.id.board_control_color).performClick();
        root.findViewById(R.id.board_control_size).performClick();
        root.findViewById(R.id.board_control_rect).performClick();
        drag(board, 150, 100, 250, 200);
        DrawPoint rect = saved(BOARD0).get(1);
        assertEquals(6, rect.getType());
        assertEquals(Color.BLUE, rect.getDrawPenStr().getColor());
        assertEquals(8, rect.getDrawPenStr().getStrokeWidth(), 0);
        // The rectangle's left edge at x 150 is painted while its middle (200,150) stays white, so
        // it is drawn as an outline.
        assertEquals(Color.BLUE, pixel(board, 150, 150));
        assertEquals(Color.WHITE, pixel(board, 200, 150));
        sent = nextPath();
        // The message's pentype 5 is the rectangle, while the kept DrawPoint type is 6. Shapes
        // send pos as a start/end object, not a point array.
        assertEquals(5, sent.getInt("pentype"));
        assertEquals(new JSONObject().put("x", 250).put("y", 200).toString(), sent.getJSONObject("pos").getJSONObject("end").toString());

        // Clearing empties this board's list, paints it white and sends actiontype 2 for this
        // board only; optBoolean reads a missing drawBoardApplyAll as false.
        root.findViewById(R.id.board_control_clear).performClick();
        assertTrue(saved(BOARD0).isEmpty());
        assertEquals(Color.WHITE, pixel(board, 120, 180));
        sent = nextPath();
        assertEquals(2, sent.getInt("actiontype"));
        assertEquals(BOARD0, sent.getString("drawBoardId"));
        assertFalse(sent.optBoolean("drawBoardApplyAll"));
    }

    @Test public void controlsFollowTheGrantAndHoldThePagerWhileDrawing() throws Exception {
        // With class running and no grant, the drawing tools are disabled and the add-page button
        // is hidden; turning the page only shows the no-permission toast.
        teacher.emit("classStart", new JSONObject());
        join();
        View root = route("/room/canvas", VVWhiteBoardFragment.class);
        for (int id : new int[]{R.id.board_control_pen, R.id.board_control_eraser, R.id.board_control_circle, R.id.board_control_clear}) {
            assertFalse(root.findViewById(id).isEnabled());
        }
        assertEquals(View.GONE, root.findViewById(R.id.iv_white_board_add).getVisibility());
        root.findViewById(R.id.ll_white_board_next).performClick();
        assertEquals(controller.get().getString(R.string.has_no_permission), ShadowToast.getTextOfLatestToast());

        // The grant names this student's own peer id; the wait ends once the pen button is
        // enabled.
        teacher.emit("grantContentControl", new JSONObject().put("peerId", AccountManager.getInstance().getPeerId()).put("flag", true));
        Loop.until(() -> root.findViewById(R.id.board_control_pen).isEnabled(), 15000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_white_board_add).getVisibility());
        // Adds a second page so the pager has somewhere to turn.
        root.findViewById(R.id.iv_white_board_add).performClick();
        ViewPager pager = root.findViewById(R.id.vp);
        root.findViewById(R.id.board_control_pen).performClick();
        // With the pen on, a right-to-left swipe over the pager draws a stroke, and the pager
        // stays on page 0.
        drag(pager, 300, 150, 20, 160);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, saved(BOARD0).size());
        // Tapping the pen again turns drawing off, so the same swipe now turns the pager to page 1
        // and the room is told index 1.
        root.findViewById(R.id.board_control_pen).performClick();
        assertFalse(OperationUtils.getInstance().WHITE_BOARD_ENABLE);
        drag(pager, 300, 150, 20, 160);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", ((TextView) root.findViewById(R.id.tv_white_board_page)).getText().toString());
        Loop.until(() -> teacher.last("drawIndex") != null, 15000);
        assertEquals(1, teacher.last("drawIndex").getInt("index"));

        // A tool is selected when the grant is withdrawn; the controls disable and drawing is
        // switched off with them.
        root.findViewById(R.id.board_control_line).performClick();
        teacher.emit("grantContentControl", new JSONObject().put("peerId", AccountManager.getInstance().getPeerId()).put("flag", false));
        Loop.until(() -> !root.findViewById(R.id.board_control_line).isEnabled(), 15000);
        assertFalse(OperationUtils.getInstance().WHITE_BOARD_ENABLE);
    }

    @Test public void boardPagesAreSentFollowedAndGivenToLateJoiners() throws Exception {
        // Set before the student joins, so the 3 pages, index 2 and page 2's 180 degree turn must
        // reach the student as room state.
        teacher.emit("drawPages", new JSONObject().put("pages", 3)).emit("drawIndex", new JSONObject().put("index", 2))
                .emit("drawOri", new JSONObject().put("id", "room/canvas?index=2").put("ori", 180));
        Thread.sleep(200);
        join();
        View root = route("/room/canvas", VVWhiteBoardFragment.class);
        ViewPager pager = root.findViewById(R.id.vp);
        TextView label = root.findViewById(R.id.tv_white_board_page);
        assertEquals("3/3", label.getText().toString());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(180, page(root, "room/canvas?index=2", R.id.db_view).getRotation(), 0);

        // Going back sends index 1. Adding a page then sends 4 pages while the current page stays
        // second, hence 2/4.
        root.findViewById(R.id.ll_white_board_pre).performClick();
        Loop.until(() -> teacher.last("drawIndex") != null, 15000);
        assertEquals(1, teacher.last("drawIndex").getInt("index"));
        root.findViewById(R.id.iv_white_board_add).performClick();
        Loop.until(() -> teacher.last("drawPages") != null, 15000);
        assertEquals(4, teacher.last("drawPages").getInt("pages"));
        assertEquals("2/4", label.getText().toString());

        // The pager follows the teacher to index 4 without sending drawIndex back; only the one
        // from the back tap is heard.
        teacher.emit("drawPages", new JSONObject().put("pages", 5)).emit("drawIndex", new JSONObject().put("index", 4));
        Loop.until(() -> pager.getCurrentItem() == 4, 15000);
        assertEquals("5/5", label.getText().toString());
        assertEquals(1, teacher.heard.stream().filter("drawIndex"::equals).count());
    }

    @Test public void peerStrokesArriveScaledTurnedClearedAndRestored() throws Exception {
        String board2 = "room/canvas?index=2";
        // Drawn on a 640x476 canvas before the student joins, this stroke reaches page 2 as
        // history.
        teacher.emit("drawPages", new JSONObject().put("pages", 3))
                .emit("drawPath", pen(board2, 640, 476, new int[]{100, 200}, new int[]{300, 300}));
        Thread.sleep(200);
        join();
        View root = route("/room/canvas", VVWhiteBoardFragment.class);
        VVDrawPenView board = page(root, BOARD0, R.id.db_view);
        int w = board.getCanvasWidth(), h = board.getCanvasHeight();

        // Sent from a canvas twice this one's size, so (240,300) lands at (120,150) here.
        teacher.emit("drawPath", pen(BOARD0, w * 2, h * 2, new int[]{200, 200}, new int[]{240, 300}));
        Loop.until(() -> saved(BOARD0).size() == 1, 15000);
        assertEquals(120, saved(BOARD0).get(0).getDrawPenStr().getLineTo().getX(), 0);
        assertEquals(150, saved(BOARD0).get(0).getDrawPenStr().getLineTo().getY(), 0);
        assertEquals(Color.BLUE, pixel(board, 120, 150));

        // The turn may arrive as a string; the view's rotation follows it.
        teacher.emit("drawOri", new JSONObject().put("id", BOARD0).put("ori", "90"));
        Loop.until(() -> board.getRotation() == 90, 15000);

        // A clear for page 1 only, without drawBoardApplyAll; page 0 keeps its stroke.
        teacher.emit("drawPath", new JSONObject().put("actiontype", 2).put("drawBoardId", BOARD1));
        // Moving to page 1 brings page 2 into the pager, which replays its history scaled to its
        // own canvas. x 300 from a 640-wide canvas becomes round(300 × width / 640).
        root.findViewById(R.id.ll_white_board_next).performClick();
        VVDrawPenView opened = page(root, board2, R.id.db_view);
        Loop.until(() -> opened != null && saved(board2).size() == 1, 15000);
        assertEquals(Math.round(300f * opened.getCanvasWidth() / 640), saved(board2).get(0).getDrawPenStr().getLineTo().getX(), 0);
        assertEquals(1, saved(BOARD0).size());

        // With drawBoardApplyAll, the clear empties every board's strokes and the kept history,
        // whatever board id the message names.
        teacher.emit("drawPath", new JSONObject().put("actiontype", 2).put("drawBoardId", BOARD1).put("drawBoardApplyAll", true));
        Loop.until(() -> saved(BOARD0).isEmpty() && saved(board2).isEmpty(), 15000);
        assertEquals(Color.WHITE, pixel(board, 120, 150));
        assertTrue(Bradanex.getInstance().getDrawBoardHistory(board2).isEmpty());
    }

    @Test public void galleryPageStrokesAreSentAndReceived() throws Exception {
        join();
        // A gallery page's board id is the route plus ?index=0, and its drawing view is R.id.iv.
        View root = route("/room/ppt/101", VVGalleryFragment.class);
        String boardId = "room/ppt/101?index=0";
        Loop.until(() -> page(root, boardId, R.id.iv) != null, 15000);
        VVDrawPenView sheet = page(root, boardId, R.id.iv);
        root.findViewById(R.id.board_control_pen).performClick();
        drag(sheet, 60, 100, 160, 150);
        JSONObject sent = nextPath();
        assertEquals(boardId, sent.getString("drawBoardId"));
        assertEquals(1, sent.getInt("pentype"));

        // The canvas size is the same, so nothing is scaled; the horizontal line at y 180 from x
        // 60 to 200 covers (130,180).
        teacher.emit("drawPath", pen(boardId, sheet.getCanvasWidth(), sheet.getCanvasHeight(), new int[]{60, 180}, new int[]{200, 180}));
        // Two strokes are on the sheet: the student's own and the teacher's.
        Loop.until(() -> saved(boardId).size() == 2, 15000);
        assertEquals(Color.BLUE, pixel(sheet, 130, 180));
    }

    /** Each tool's stroke, sent and heard back by another board, keeps its type and geometry. */
    @Test public void everyToolSurvivesTheRoundTrip() throws Exception {
        join();
        View root = route("/room/canvas", VVWhiteBoardFragment.class);
        VVDrawPenView board = page(root, BOARD0, R.id.db_view);
        // A second page gives BOARD1, which receives the echoed strokes.
        root.findViewById(R.id.iv_white_board_add).performClick();
        Loop.until(() -> page(root, BOARD1, R.id.db_view) != null, 15000);
        int[] tools = {R.id.board_control_pen, R.id.board_control_eraser, R.id.board_control_line,
                R.id.board_control_arrow, R.id.board_control_rect, R.id.board_control_circle};
        for (int i = 0; i < tools.length; i++) {
            root.findViewById(tools[i]).performClick();
            // Each tool draws at a new place; for i 2 the drag runs from (110,80) to (140,200).
            drag(board, 30 + i * 40, 80, 60 + i * 40, 200);
            // The sent message comes back with only its board id changed, so the receive path must
            // rebuild the same stroke on BOARD1. put returns the same JSONObject, so it can be
            // emitted directly.
            teacher.emit("drawPath", nextPath().put("drawBoardId", BOARD1));
        }
        Loop.until(() -> saved(BOARD1).size() == tools.length, 15000);
        // Kept DrawPoint types for pen, eraser, line, arrow, rectangle and circle, in tool order.
        int[] types = {1, 10, 4, 5, 6, 7};
        for (int i = 0; i < tools.length; i++) {
            DrawPoint drawn = saved(BOARD0).get(i), heard = saved(BOARD1).get(i);
            assertEquals(types[i], drawn.getType());
            assertEquals(types[i], heard.getType());
            assertEquals(drawn.getDrawPenStr().getIsEraser(), heard.getDrawPenStr().getIsEraser());
            // Both boards share a canvas size, so received points should match drawn ones within
            // 0.01.
            assertEquals(drawn.getDrawPenStr().getMoveTo().getX(), heard.getDrawPenStr().getMoveTo().getX(), 0.01);
            assertEquals(drawn.getDrawPenStr().getLineTo().getY(), heard.getDrawPenStr().getLineTo().getY(), 0.01);
            assertEquals(drawn.getDrawPenStr().getQuadToB().size(), heard.getDrawPenStr().getQuadToB().size());
        }
    }

    /** A board given no room, as the live room's gallery pages are, keeps its strokes and clears to itself. */
    @Test public void aBoardWithoutARoomDrawsAndClearsAlone() {
        // One DrawPoint is added twice, with its pen string retyped from line to pen between the
        // adds.
        DrawPenStr line = new DrawPenStr();
        line.setType(OperationUtils.DRAW_LINE);
        line.setMoveTo(new Point(1, 2));
        line.setLineTo(new Point(3, 4));
        DrawPoint point = new DrawPoint();
        point.setDrawPenStr(line);
        // Each board view class, one per package, gets id alone and a null room; the test passes
        // if adding and clearing throw nothing.
        VVDrawPenView classBoard = new VVDrawPenView(RuntimeEnvironment.getApplication());
        com.ksyun.player.now.view.VVDrawPenView liveBoard = new com.ksyun.player.now.view.VVDrawPenView(RuntimeEnvironment.getApplication());
        classBoard.initBradanex("alone", null);
        liveBoard.initBradanex("alone", null);
        for (int type : new int[]{OperationUtils.DRAW_LINE, OperationUtils.DRAW_PEN}) {
            line.setType(type);
            classBoard.OnAddDrawPenStr(point);
            liveBoard.OnAddDrawPenStr(point);
        }
        classBoard.clearImage();
        liveBoard.clearImage();
    }
}
