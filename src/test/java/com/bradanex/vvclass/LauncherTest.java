/*
 * Checks the agreement popup that LoginActivity shows on first start. The popup stays up until its
 * agree button is tapped, and agreeing stores "1" under isFrist in the Logindb preferences, so a
 * later start shows no popup. The highlighted title opens AgreeActivity, which loads the bundled
 * agree.htm page and finishes on back.
 */
package com.bradanex.vvclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Idling the main looper lets the popup posted during setup appear before the latest popup is
     * read.
     */
    private PopupWindow launchAndGetPopup() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void firstStartShowsAgreementUntilAgreed() {
        PopupWindow pop = launchAndGetPopup();
        assertTrue(pop != null && pop.isShowing());
        pop.getContentView().findViewById(R.id.info_pop_agree).performClick();
        assertFalse(pop.isShowing());
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("1", app.getSharedPreferences("Logindb", Context.MODE_PRIVATE).getString("isFrist", null));

        // The first popup is closed so that, if the second start shows none, the latest popup is a
        // closed one; a newly shown popup would fail the check.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void highlightedTitleOpensAgreementPage() throws Exception {
        PopupWindow pop = launchAndGetPopup();
        TextView info = pop.getContentView().findViewById(R.id.info_info);
        Spanned text = (Spanned) info.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The info text holds a single clickable span, the highlighted title.
        assertEquals(1, spans.length);
        spans[0].onClick(info);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AgreeActivity.class.getName(), started.getComponent().getClassName());
        // Opening the agreement leaves the popup up, so it still has to be agreed to.
        assertTrue(pop.isShowing());

        ActivityController<AgreeActivity> agree = Robolectric.buildActivity(AgreeActivity.class, started).setup();
        WebView web = agree.get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/agree.htm", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = agree.get().getAssets().open("agree.htm")) {
            // The asset must exist and be complete up to its closing html tag.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("</html>"));
        }
        agree.get().findViewById(R.id.agree_back).performClick();
        assertTrue(agree.get().isFinishing());
    }
}
