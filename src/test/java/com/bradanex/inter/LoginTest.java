/*
 * Drives the LoginActivity form through a click and checks where each login leads. Students and
 * visitors reach MainActivity with room number, password and nick name as extras, and a live room
 * opens LiveDisplayActivity. Refused roles and a wrong password only toast, and an HTTP error or
 * an unreachable server toast their own messages. logIn returns the next started activity's
 * intent, or null, so each assertion can tell a login that went on from one that stayed with a
 * toast.
 */
package com.bradanex.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanex.vvclass.LoginActivity;
import com.bradanex.vvroom.MainActivity;
import com.bradanex.vvroom.R;
import com.ksyun.player.now.activity.LiveDisplayActivity;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import testing.Loop;
import testing.WithServers;

/** The launcher's form through LoginPresenterImpl and Storage, against the stand-in REST server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithServers {

    /** Fills the launcher's form and clicks login; answers the activity started, or null once a toast shows. */
    private static Intent logIn(String room, String password, String name) {
        // Each call gets a fresh, fully set up launcher, so text from an earlier login cannot
        // carry over.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_room_number)).setText(room);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_nick_name)).setText(name);
        // Each call of getNextStartedActivity takes one intent off the queue, so the loop empties
        // it. After that the next intent found belongs to this click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what earlier screens started is not this login's
        }
        login.findViewById(R.id.login_button).performClick();
        // A one-element array lets the lambda store the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        Loop.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || ShadowToast.shownToastCount() > 0, 15000);
        return next[0];
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void studentAndVisitorReachTheRoomScreen() {
        // Gives every media file the room screen may open a 60000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each row holds the password, the nick name and the expected visibility of the role
        // change request button: hidden for a student, shown for a visitor.
        String[][] logins = {{"student1", "Ann", "gone"}, {"visitor1", "Vic", "visible"}};
        for (String[] l : logins) {
            Intent next = logIn("100001", l[0], l[1]);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("100001", next.getStringExtra("room_number"));
            assertEquals(l[0], next.getStringExtra("room_password"));
            assertEquals(l[1], next.getStringExtra("nick_name"));

            // Builds the room screen from the very intent the login started, then takes it through
            // to destroy before the next row.
            ActivityController<MainActivity> room = Robolectric.buildActivity(MainActivity.class, next).setup();
            Activity screen = room.get();
            // The welcome line is the welcome string followed directly by the nick name.
            assertEquals(screen.getString(R.string.welcome) + l[1], ((TextView) screen.findViewById(R.id.vvroom_welcome)).getText().toString());
            int roleChange = screen.findViewById(R.id.request_role_change).getVisibility();
            assertEquals(l[2], roleChange == View.VISIBLE ? "visible" : "gone");
            room.pause().stop().destroy();
        }
    }

    @Test
    public void liveRoomOpensTheLiveScreen() {
        // Room 200001 is a live room. The launcher starts LiveDisplayActivity with the same three
        // extras, and the current user already carries the nick name.
        Intent next = logIn("200001", "live1", "Bo");
        assertEquals(LiveDisplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("200001", next.getStringExtra("room_number"));
        assertEquals("live1", next.getStringExtra("room_password"));
        assertEquals("Bo", next.getStringExtra("nick_name"));
        assertEquals("Bo", AccountManager.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void refusedRolesAndWrongPasswordOnlyToast() {
        assertNull(logIn("100001", "teacher1", "T"));
        assertEquals(text(R.string.login_teacher_not_support), toast());
        ShadowToast.reset();
        assertNull(logIn("100001", "tutor1", "T"));
        assertEquals(text(R.string.login_tutor_not_support), toast());
        ShadowToast.reset();
        assertNull(logIn("100001", "nope", "T"));
        assertEquals("Wrong password for room 100001", toast());
        // None of the refused logins leaves a current user behind.
        assertNull(AccountManager.getInstance().getCurrentUser());
    }

    @Test
    public void httpErrorAndNoConnectionToast() throws Exception {
        try {
            // a root under which the server has no api/login answers 404
            System.setProperty("vvroom.server", servers.rest.url() + "elsewhere/");
            VVRoomApplication.init(RuntimeEnvironment.getApplication());
            assertNull(logIn("100001", "student1", "Ann"));
            // An HTTP error answer shows the request_fail text.
            assertEquals(text(R.string.request_fail), toast());
            ShadowToast.reset();

            int closed;
            // Binds a free port and closes it again, so the login below finds nothing listening
            // there.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            System.setProperty("vvroom.server", "http://127.0.0.1:" + closed + "/");
            VVRoomApplication.init(RuntimeEnvironment.getApplication());
            assertNull(logIn("100001", "student1", "Ann"));
            assertEquals(text(R.string.no_connection), toast());
            // A login that cannot connect leaves the room id empty.
            assertEquals("", AccountManager.getInstance().getRoomId());
        } finally {
            // Restores the property so later tests reach the server again.
            System.setProperty("vvroom.server", servers.rest.url());
        }
    }
}
