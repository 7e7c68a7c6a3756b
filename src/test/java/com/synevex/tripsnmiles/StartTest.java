/*
 * Drives the packaged app the way the launcher does, using Robolectric and the ScreenTest helpers.
 * splash() starts whatever activity the package's launch intent names and checks its version
 * label. awaitEnd() then polls until that splash is finishing and has queued its next activity.
 * The first test checks three things: the splash lasts at least three seconds, the queued intent
 * resolves to ActivityMain, and each of the four tabs shows its content view. The second test
 * checks that a touch ends the splash within one second.
 */
package com.synevex.tripsnmiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.synevex.tripsnmiles.premium.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does. The README's start command runs this class: it
 * prints what the main screen shows.
 */
public class StartTest extends ScreenTest {

    private Activity splash() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Taking the intent from the package manager makes the test follow the manifest's launcher
        // entry instead of naming the splash class itself.
        Intent launcher = packages.getLaunchIntentForPackage("com.synevex.tripsnmiles.premium");
        assertNotNull("no launcher activity", launcher);
        Activity splash = launch(activityClass(launcher), launcher);
        assertEquals("Trips and Miles 2.9", ((TextView) splash.findViewById(R.id.versionstring)).getText().toString());
        return splash;
    }

    /** Waits up to the given time for the splash to close and start the next screen. */
    private Intent awaitEnd(Activity splash, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Keeps sleeping until the splash is finishing and has also queued a start, or until the
        // deadline passes; on timeout the final peek returns null, which callers assert against.
        while (!(splash.isFinishing() && shadow(splash).peekNextStartedActivity() != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return shadow(splash).peekNextStartedActivity();
    }

    @Test
    public void launcherOpensSplashThenMainScreenWithFourTabs() throws Exception {
        // Taken before splash() so the 3000 ms lower bound also counts launch time.
        long start = System.currentTimeMillis();
        Activity splash = splash();
        Intent next = awaitEnd(splash, 10000);
        assertNotNull("the splash did not end", next);
        assertTrue("the splash closed early", System.currentTimeMillis() - start >= 3000);

        // MATCH_DEFAULT_ONLY resolution proves the manifest declares a matching activity, not
        // merely that some intent was sent.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("nothing in the manifest answers " + next, resolved);
        assertEquals(ActivityMain.class.getName(), resolved.activityInfo.name);
        // Removes the queued start that awaitEnd only peeked at, so it is not reported again.
        shadow(splash).getNextStartedActivity();
        ActivityMain main = launch(ActivityMain.class, next);

        TabHost tabs = main.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Content view ids in tab order: tab i must show contents[i].
        int[] contents = { R.id.triplist, R.id.gaslist, R.id.carlist, R.id.tools };
        for (int i = 0; i < contents.length; i++) {
            tabs.setCurrentTab(i);
            assertEquals(contents[i], tabs.getCurrentView().getId());
        }
        tabs.setCurrentTab(0);
        idle();
        System.out.println("Main screen: " + main.getTitle() + "\n  tabs: " + text(tabs.getTabWidget())
                + "\n  shows: " + text(tabs.getCurrentView()));
    }

    @Test
    public void touchEndsSplashEarly() throws Exception {
        Activity splash = splash();
        // Taken after splash() here, so the one-second bound measures only the time from touch to
        // end.
        long start = System.currentTimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNotNull("the splash did not end on a touch", awaitEnd(splash, 1000));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
