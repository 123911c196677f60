/*
 * Drives MyAccessibilityService directly with window-state events and reads its shadow's recorded
 * global actions and started activities. Before each test it resets the static locked list and the
 * static count, connects a fresh service and locks "a.app" for an hour. Tests cover visits to
 * locked apps, ignored events, the 150 ms window, ad reloading with Ad_view closing, and
 * minimizeApp.
 */
package com.belnedex.mugdha.addilock.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.belnedex.mugdha.addilock.Ad_view;
import com.belnedex.mugdha.addilock.Model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    private static final int HOME = AccessibilityService.GLOBAL_ACTION_HOME;
    private MyAccessibilityService service;

    /**
     * Unlike the helper in MainActivityTest, this one also adds the App to the static list, and it
     * uses the package name as the name as well.
     */
    private static App lockedFor(String packageName, int minutes) {
        App app = new App(packageName, packageName, null);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, minutes);
        app.setLockTime(end);
        MyAccessibilityService.lockedAppList.add(app);
        return app;
    }

    @Before
    public void connectAndLockAnApp() {
        MyAccessibilityService.lockedAppList.clear();
        // count is static, so it would carry over from the previous test unless it is reset here.
        MyAccessibilityService.count = 0;
        service = Robolectric.setupService(MyAccessibilityService.class);
        // setupService only creates the service; onServiceConnected, which the system would
        // normally call, is called here by hand.
        service.onServiceConnected();
        lockedFor("a.app", 60);
    }

    private void event(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /**
     * Sleeping 160 ms puts each event past the 150 ms window in which the service ignores repeats,
     * so every call counts.
     */
    private void eventLater(String packageName) throws InterruptedException {
        Thread.sleep(160);
        event(packageName);
    }

    private List<Integer> homes() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private Intent started() {
        return shadowOf(service).getNextStartedActivity();
    }

    /**
     * The package names differ only in case and all match "a.app". Each of the first three visits
     * performs GLOBAL_ACTION_HOME. The fourth performs none, resets count to 0 and starts Ad_view.
     */
    @Test
    public void lockedAppGoesHomeThreeTimesAndTheFourthShowsTheAd() throws Exception {
        eventLater("A.App");
        eventLater("a.app");
        eventLater("a.APP");
        assertEquals(Arrays.asList(HOME, HOME, HOME), homes());
        assertNull(started());

        eventLater("a.app");

        assertEquals(3, homes().size());
        assertEquals(0, MyAccessibilityService.count);
        assertEquals(Ad_view.class.getName(), started().getComponent().getClassName());
    }

    /**
     * "other.app" has no lock, "old.app"'s lock ended a minute ago, and a null package matches
     * nothing, so none of these goes home or changes count.
     */
    @Test
    public void otherAppsExpiredLocksAndNoPackageDoNothing() throws Exception {
        lockedFor("old.app", -1);

        eventLater("other.app");
        eventLater("old.app");
        eventLater(null);

        assertTrue(homes().isEmpty());
        assertEquals(0, MyAccessibilityService.count);
    }

    /**
     * The second event comes immediately, inside 150 ms of the first counted one, so count stays 1
     * and only one home action is recorded.
     */
    @Test
    public void eventsWithin150msOfTheLastCountedOneAreIgnored() throws Exception {
        eventLater("a.app");
        event("a.app");

        assertEquals(1, homes().size());
        assertEquals(1, MyAccessibilityService.count);
    }

    /**
     * The first showAd starts Ad_view and uses up the loaded ad, so a second call starts nothing.
     * show() posts onAdClosed to the main looper, and building Ad_view registers its close
     * receiver. The idle then delivers onAdClosed, after which Ad_view is finishing and a third
     * showAd starts it again, which shows the ad was reloaded.
     */
    @Test
    public void closedAdLoadsTheNextOneAndFinishesAdView() {
        service.showAd();
        Intent adIntent = started();
        assertEquals(Ad_view.class.getName(), adIntent.getComponent().getClassName());
        service.showAd();
        assertNull(started());

        Ad_view adView = Robolectric.buildActivity(Ad_view.class, adIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(adView.isFinishing());
        service.showAd();
        assertEquals(Ad_view.class.getName(), started().getComponent().getClassName());
    }

    /**
     * minimizeApp is expected to start the home screen with an ACTION_MAIN intent carrying
     * CATEGORY_HOME.
     */
    @Test
    public void minimizeAppStartsTheHomeScreen() {
        service.minimizeApp();

        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
