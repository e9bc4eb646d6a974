// The start command (README): the stand-in servers up, the app's launcher under Robolectric, and a
// screenshot of each screen it reaches written to target/screen-*.png. With -Droom, -Dpassword and
// -Dname it logs in and goes on to the room (or live) screen.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.bradanex.vvclass.LoginActivity;
import com.bradanex.vvclass.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    private static StandIns servers;

    @BeforeClass
    public static void up() throws Exception {
        servers = new StandIns().start();
        System.out.println("stand-in REST server at " + servers.rest.url());
    }

    @AfterClass
    public static void down() {
        servers.stop();
    }

    @Test
    public void run() throws Exception {
        // Robolectric's MediaPlayer decodes nothing: every stream it is handed lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(500);
        shot(login, "login");
        String room = System.getProperty("room");
        if (room == null) {
            return;
        }
        PopupWindow agreement = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (agreement != null && agreement.isShowing()) {
            agreement.getContentView().findViewById(R.id.info_pop_agree).performClick();
        }
        ((EditText) login.findViewById(R.id.login_room_number)).setText(room);
        ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
        ((EditText) login.findViewById(R.id.login_nick_name)).setText(System.getProperty("name", "Guest"));
        login.findViewById(R.id.login_button).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("login did not open a screen; see the login screenshot");
            shot(login, "login-after");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity reached = Robolectric.buildActivity(screen, next).setup().get();
        idle(3000);
        shot(reached, screen.getSimpleName());
    }

    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas, width, height);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            canvas.drawColor(0x80000000);
            draw(popup.getContentView(), canvas, width, height);
        }
        File file = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
