/*
 * Installs two user apps and one system app into Robolectric's package manager, then starts
 * SplashScreen and polls until it starts an activity. It then checks the static lists the splash
 * fills in MainActivity: user apps only, sorted by name, with one AppView per app in the same
 * order. It also checks that the progress bar reached 100, that MainActivity is the next screen,
 * and that the splash is finishing.
 */
package com.belnedex.mugdha.addilock;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Registers a minimal package with a fixed label. The flags decide whether it counts as a user
     * app (0) or a system app (FLAG_SYSTEM).
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsSortedByNameThenOpensMain() throws Exception {
        install("b.app", "beta", 0);
        install("a.app", "Alpha", 0);
        install("s.app", "System", ApplicationInfo.FLAG_SYSTEM);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next;
        // Each pass idles the main looper so results posted from the splash's background work are
        // delivered, then sleeps 10 ms; there is no time limit.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Case-sensitive: "Lock ..." (this app) sorts before "beta"; the system app is left out.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < MainActivity.apps.size(); i++) {
            names.add(MainActivity.apps.get(i).getName());
            // assertSame checks that each AppView holds the very App object at the same index, not
            // just one with an equal name.
            assertSame(MainActivity.apps.get(i), MainActivity.appviews.get(i).getApp());
        }
        // Three names are expected: the two installed user apps plus the app under test, which the
        // package manager also reports as a user app.
        assertEquals("[Alpha, Lock apps for a while, beta]", names.toString());
        assertEquals(3, MainActivity.appviews.size());
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressBar)).getProgress());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
