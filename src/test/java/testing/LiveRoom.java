package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bradanex.inter.Storage;
import com.ksyun.media.player.KSYTextureView;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.model.FloatingPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/** A live room session for tests: the stand-in servers, a teacher on the live IM server and the app logged in. */
public abstract class LiveRoom extends WithServers {
    protected ActivityController<LiveDisplayActivity> live;
    protected Peer teacher;
    /** The app's member id on the live IM server. */
    protected String myId;

    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void leave() {
        if (teacher != null) teacher.close();
        if (live != null) live.pause().stop().destroy();
    }

    /** A member of the live room on the IM server (query names of LiveBradanex). */
    protected static Peer member(String room, String name, String role) throws Exception {
        return new Peer("http://127.0.0.1:" + servers.im.port(), Map.of("roomId", room, "passwd", "",
                "displayName", name, "accessToken", "", "role", role),
                "memberJoin", "memberLeft", "chatMessage", "kickmember", "err");
    }

    /** The teacher joins, the app logs in through the login flow and opens the screen it starts. */
    protected LiveDisplayActivity enter(String room, String password) throws Exception {
        return enter(room, password, "Ann");
    }

    protected LiveDisplayActivity enter(String room, String password, String name) throws Exception {
        if (teacher == null) teacher = member(room, "Lecturer", "teacher");
        Application app = RuntimeEnvironment.getApplication();
        new Storage().mLoginToVideo(room, password, name);
        Intent[] started = new Intent[1];
        Loop.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        live = Robolectric.buildActivity(LiveDisplayActivity.class, started[0]).setup();
        Loop.until(() -> teacher.last("memberJoin") != null, 15000);
        myId = teacher.last("memberJoin").getJSONObject("memberInfo").getString("memberId");
        Loop.idle(300);
        return live.get();
    }

    /** The teacher sends an event and the app gets time to hear it. */
    protected void teacherSends(String event, String json) throws Exception {
        teacher.emit(event, new JSONObject(json));
        Loop.idle(400);
    }

    /** The MediaPlayer the live player view hands playback to (null once released). */
    protected static MediaPlayer player() {
        KSYTextureView view = FloatingPlayer.getInstance().getKSYTextureView();
        if (view == null) return null;
        try {
            Field f = KSYTextureView.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a list row shows, laid out first. */
    protected static String rowText(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder text = new StringBuilder();
        collect(list.findViewHolderForAdapterPosition(position).itemView, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(' ');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
