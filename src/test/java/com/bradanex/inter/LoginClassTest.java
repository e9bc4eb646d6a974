/*
 * Calls LoginClass.loginOnline directly against the local REST server and records which callback
 * each outcome reaches. On success AccountManager is filled and the token is saved in the
 * "bradanex_rrom" preferences. A wrong password reports the server's message through onFailure,
 * and teacher and tutor logins only toast. An HTTP error reports "failure" and an unreachable
 * server reports "no connection". The server root is switched through the vvroom.server property
 * plus VVRoomApplication.init, and the property is restored afterwards.
 */
package com.bradanex.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradanex.vvroom.R;
import com.ksyun.player.now.model.VVAuthResponse;
import com.ksyun.player.now.view.AccountManager;
import com.ksyun.player.now.view.VVRoomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Loop;
import testing.WithServers;

/** LoginClass.loginOnline against the stand-in REST server: the callback each outcome reports. */
@RunWith(RobolectricTestRunner.class)
public class LoginClassTest extends WithServers {

    /** "+type" for onSuccess, "-type" for onFailure; waits until the callback or a toast arrives. */
    private static List<String> loginOnline(String room, String password, String name) {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Resets toasts so the wait below ends on a toast from this login, not from an earlier
        // one.
        ShadowToast.reset();
        new LoginClass().loginOnline(RuntimeEnvironment.getApplication(), room, password, name,
                new LoginClass.LoginClassCallback() {
                    @Override
                    public void onSuccess(String type) {
                        heard.add("+" + type);
                    }

                    @Override
                    public void onFailure(String type) {
                        heard.add("-" + type);
                    }
                });
        // Teacher and tutor logins end in a toast with no callback, so the wait also stops on a
        // toast. The returned list is then empty.
        Loop.until(() -> ShadowToast.shownToastCount() > 0 || !heard.isEmpty(), 15000);
        return heard;
    }

    @Test
    public void successFillsAccountManagerAndStoresTheToken() {
        assertEquals(List.of("+success"), loginOnline("100001", "student1", "Ann"));
        AccountManager accounts = AccountManager.getInstance();
        VVAuthResponse user = accounts.getCurrentUser();
        assertEquals("100001", accounts.getRoomId());
        assertEquals("Ann", user.getDisplayName());
        assertEquals("student", user.getRole());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bradanex_rrom", Context.MODE_PRIVATE);
        assertEquals(user.getToken(), prefs.getString("token_id", null));

        // Clearing the current user writes an empty token rather than removing the key, so the
        // read gives "" and not the null default.
        accounts.setCurrentUser(null);
        assertEquals("", prefs.getString("token_id", null));
    }

    @Test
    public void eachFailureReportsItsType() throws Exception {
        assertEquals(List.of("-Wrong password for room 100001"), loginOnline("100001", "nope", "Ann"));
        // teacher and tutor: a toast and no callback
        assertEquals(List.of(), loginOnline("100001", "teacher1", "T"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_teacher_not_support),
                ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), loginOnline("100001", "tutor1", "T"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_tutor_not_support),
                ShadowToast.getTextOfLatestToast());
        assertNull(AccountManager.getInstance().getCurrentUser());
        try {
            // Under this root the server has no login route and answers with an HTTP error, which
            // reports "failure".
            System.setProperty("vvroom.server", servers.rest.url() + "elsewhere/");
            VVRoomApplication.init(RuntimeEnvironment.getApplication());
            assertEquals(List.of("-failure"), loginOnline("100001", "student1", "Ann"));
            int closed;
            // Binding port 0 takes a free port. Closing the socket right away leaves a port where
            // nothing listens, so the request cannot connect.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            System.setProperty("vvroom.server", "http://127.0.0.1:" + closed + "/");
            VVRoomApplication.init(RuntimeEnvironment.getApplication());
            assertEquals(List.of("-no connection"), loginOnline("100001", "student1", "Ann"));
        } finally {
            // Restores the property so later tests reach the server again.
            System.setProperty("vvroom.server", servers.rest.url());
        }
    }
}
