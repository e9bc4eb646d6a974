package com.bradanex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.bradanex.vvroom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import testing.Loop;
import testing.WithServers;

@RunWith(RobolectricTestRunner.class)
public class VVHtmlPPTFragmentTest extends WithServers {

    @Test
    public void showsTheSlidesPageOfTheSettingAndPrevNextOnlyToast() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VVHtmlPPTFragment()).commitNow();
        Loop.idle(100);
        String page = shadowOf((WebView) host.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(System.getProperty("vvroom.htmlppt"), page);
        assertTrue(page.startsWith(servers.rest.url()));
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("class=\"slide on\""));
        }
        for (int button : new int[]{R.id.ll_white_board_pre, R.id.ll_white_board_next}) {
            ShadowToast.reset();
            host.findViewById(button).performClick();
            assertEquals(host.getString(R.string.not_imple_now), ShadowToast.getTextOfLatestToast());
        }
    }
}
