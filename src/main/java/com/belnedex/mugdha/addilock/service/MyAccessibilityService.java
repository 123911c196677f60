/*
 * Watches accessibility events and, when the event's package matches an app in the shared lock
 * list whose lock time is still in the future, sends the user to the home screen. A shared
 * counter, debounced by 150 ms, counts these hits, and every fourth counted hit shows an
 * interstitial ad over an Ad_view activity instead of going home. onServiceConnected must run
 * first, because it subscribes to events and creates and loads the interstitial that showAd reads.
 * When the ad closes, the next one is loaded and a local close broadcast is sent.
 */
package com.belnedex.mugdha.addilock.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.belnedex.mugdha.addilock.Ad_view;
import com.belnedex.mugdha.addilock.Model.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.content.ContentValues.TAG;

public class MyAccessibilityService extends AccessibilityService {
    /**
     * Static, so entries added through the class are seen by the running service on each event.
     */
    public static List<App> lockedAppList = new ArrayList<>();
    private InterstitialAd mInterstitialAd;
    /**
     * Static counter shared by all locked apps; it climbs to 4 and is then reset to 0.
     */
    public static int count =0;
    /**
     * Time in milliseconds of the last counted hit; starting at 0 lets the first hit always pass
     * the debounce.
     */
    long lastIncrement =0;
    boolean isAdShow = false;
    /**
     * Callback for {@link android.view.accessibility.AccessibilityEvent}s.
     *
     * @param event An event.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Log.d(TAG, "onAccessibilityEvent: "+getEventType(event)+"  "+event.getPackageName());
        Date now  = new Date();
        for(App app: lockedAppList)
        {
            // The null check guards the toString call, and the package comparison ignores case.
            if(event.getPackageName()!=null && app.getPackageName().equalsIgnoreCase(event.getPackageName().toString()))
            {
                // A lock only applies while its lock time is after now, so expired entries are
                // skipped.
                if(app.getLockTime().getTime().after(now))
                {

                    System.out.println(event);
                    // Ignore events arriving within 150 ms of the last counted one
                    if(System.currentTimeMillis()-lastIncrement<150)
                    {
                        // A skipped event neither raises the counter nor sends the user home.
                        continue;
                    }
                    count++;
                    lastIncrement = System.currentTimeMillis();
                    // Example: counted hits 1, 2 and 3 each go home, and hit 4 resets the counter,
                    // asks for an ad and leaves the loop without going home.
                    if(count>3) {
                        count = 0;
                        Log.d(TAG, "onAccessibilityEvent: Ad");
                        showAd();
                        break;
                    }
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }
    private String getEventType(AccessibilityEvent event) {
        String eventType = "default";
        // Types not listed keep "default"; the result is only used for logging.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                eventType = "TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                eventType = "TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                eventType = "TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                eventType = "TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                eventType = "TYPE_VIEW_TEXT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                eventType = "TYPE_WINDOW_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                eventType = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
        }
        return eventType;
    }
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        // Pieces are joined with no separator, and an empty text list gives an empty string.
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }
    public void minimizeApp() {
         // A service has no activity task of its own, so starting the home activity needs
         // FLAG_ACTIVITY_NEW_TASK.
         Intent launchIntent = new Intent(Intent.ACTION_MAIN);
         launchIntent.addCategory(Intent.CATEGORY_HOME);
         launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(launchIntent);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.v(TAG, "onServiceConnected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags=AccessibilityServiceInfo.DEFAULT;
        // Subscribing to every event type is why all events, not only window changes, reach the
        // lock loop.
        info.eventTypes= AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType=AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Any receiver registered with LocalBroadcastManager for the package name plus
                // ".close" is told that the ad has closed.
                closeActivity();
            }
        });
    }
    void closeActivity()
    {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(getPackageName() + ".close");
        bm.sendBroadcast(intent);
    }
    public  void showAd()
    {
        // If no ad has loaded, nothing is shown, and because the counter was already reset, that
        // fourth hit does not go home either.
        if (mInterstitialAd.isLoaded()) {
            Intent intent = new Intent(this, Ad_view.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }
}
