/*
 * Loading screen that builds the app data on a background thread and then opens MainActivity. It
 * fills MainActivity's static apps list with the non-system apps and creates one AppView for each
 * app. Progress updates are posted to the UI thread as the views are built. When the work is done,
 * it finishes itself and starts MainActivity, which reads appviews in popup_init.
 */
package com.belnedex.mugdha.addilock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.belnedex.mugdha.addilock.Model.App;

import java.util.Collections;
import java.util.List;

public class SplashScreen extends AppCompatActivity {
    ProgressBar progressBar;
    Context context;
    /**
     * Counts the progress updates and starts at 1, so with 4 apps the bar shows 25, 50, 75 and
     * 100.
     */
    int i = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        progressBar=findViewById(R.id.progressBar);

        context = this;
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                gen_appViews(context);

                Intent intent = new Intent(context, MainActivity.class);
                // Finishing first removes the splash screen from the back stack, so pressing back
                // in MainActivity does not return here.
                finish();
                startActivity(intent);
            }
        });
        t.start();
    }

    public static void getApp(Context context) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Cleared first, so running this again does not add the same apps twice.
        MainActivity.apps.clear();
        for (ApplicationInfo packageInfo : packages) {
            // Apps with FLAG_SYSTEM set are left out, so only apps without that flag appear in the
            // grid.
            if (!isSystemPackage(packageInfo)) {
                MainActivity.apps.add(new App(pm.getApplicationLabel(packageInfo).toString(), packageInfo.packageName, packageInfo.loadIcon(pm)));
            }
        }

        Collections.sort(MainActivity.apps, new SortByName());
    }

    public static boolean isSystemPackage(ApplicationInfo applicationInfo) {
        return ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public void gen_appViews(Context context) {
        getApp(context);
        // Cleared so the views match the freshly built apps list one for one.
        MainActivity.appviews.clear();
        final int total = MainActivity.apps.size();
        for (App a : MainActivity.apps) {
            final AppView appView = new AppView(context, a);
            MainActivity.appviews.add(appView);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Integer division rounds down; for example, with 3 apps the bar shows 33, 66
                    // and 100. total is at least 1 here, because the loop body runs only when apps
                    // is not empty.
                    progressBar.setProgress((i*100/(total)));
                    i++;
                }
            });

        }
    }
}
