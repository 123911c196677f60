/*
 * Starts the app's launcher activity under Robolectric, waits until it starts the next screen, and
 * then brings up MainActivity with that intent. It prints how many apps the picker holds, how many
 * are locked and the names of the visible rows, then saves the drawn main screen as a PNG. NATIVE
 * graphics mode is what makes drawing into the bitmap produce real pixels.
 */
package com.belnedex.mugdha.addilock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, here under Robolectric; it is not a test. Run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so whichever activity is declared as
        // launcher is the one started; asSubclass throws if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // The splash builds the app views on its own thread, then starts the main screen.
        Intent next;
        // Each pass idles the main looper so that work posted by the splash's background thread
        // runs, then sleeps 10 ms; there is no time limit on the wait.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything that was posted together with the start request.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        System.out.println("Apps in the picker: " + MainActivity.appviews.size());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        System.out.println("Locked apps: " + list.getAdapter().getItemCount());
        // getChildCount counts only the rows laid out on screen, which can be fewer than the
        // adapter's item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText());
        }

        View screen = main.getWindow().getDecorView();
        // setup() has already laid out the window; if the decor view had width or height 0,
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen drawn to target/main-screen.png");
    }
}
