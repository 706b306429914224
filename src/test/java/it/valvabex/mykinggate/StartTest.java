/*
 * Tests of the start path: the splash leads to the onboarding slides or to login depending on a
 * stored flag, the slides set that flag when finished, and every layout file inflates. splashEnds
 * advances the looper clock in 100 steps of 100 ms and returns the first started intent without
 * consuming it.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;

import java.io.File;

import host.Host;
import model.Utils;

public class StartTest extends AppTestBase {

    private Intent splashEnds() {
        launch(OpeningActivity.class);
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null) return next;
            Host.advance(100);
        }
        // After 10 s of looper time with no started screen, the test fails.
        throw new AssertionError("the splash did not end");
    }

    @Test
    public void firstRunShowsOnboardingThenLogin() {
        assertEquals(HomeboardingActivity.class.getName(), splashEnds().getComponent().getClassName());
        // peek does not consume the first intent, so it is cleared, or the second splashEnds would
        // return it again.
        shadowOf(app).clearNextStartedActivities();
        Utils.storeIfShowHomeboarding(app, false);
        assertEquals(LoginActivity.class.getName(), splashEnds().getComponent().getClassName());
    }

    @Test
    public void finishingTheSlidesStoresTheFlagAndOpensLogin() {
        HomeboardingActivity intro = launch(HomeboardingActivity.class);
        // Three next taps reach the last slide; the screen stays open until finish.
        for (int i = 0; i < 3; i++) {
            tap(intro, "next");
            Host.advance(1000);
        }
        assertFalse(intro.isFinishing());
        tap(intro, "finish");
        assertFalse(Utils.mustShowHomeboarding(app));
        assertEquals(LoginActivity.class, next().getClass());
    }

    @Test
    public void everyLayoutInflates() {
        LayoutInflater inflater = LayoutInflater.from(launch(LoginActivity.class));
        // The path is relative to the working directory, so the test must run from the module's
        // folder.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            // The file name without ".xml" is the layout's resource name.
            int id = app.getResources().getIdentifier(file.replace(".xml", ""), "layout", app.getPackageName());
            assertNotNull(file, inflater.inflate(id, new FrameLayout(app), false));
        }
        // The count is fixed, so adding or removing a layout file fails here until the number is
        // updated.
        assertEquals(67, files.length);
    }
}
