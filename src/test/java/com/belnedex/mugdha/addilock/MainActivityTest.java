/*
 * Runs MainActivity under Robolectric and works through the static lists it shares with
 * MyAccessibilityService: the locked apps, the app list and the picker's AppViews. Every test
 * clears those lists, builds a main screen, idles the main looper, and then checks what the screen
 * starts, shows or changes. The tests cover expired locks when the service runs, starting the
 * service, permission prompts, the picker popup, both duration inputs, sorting, margins and
 * AppView.
 */
package com.belnedex.mugdha.addilock;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnedex.mugdha.addilock.Model.App;
import com.belnedex.mugdha.addilock.service.MyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * This is the service's own static list, so entries added here are the ones the activity sees,
     * and removals the activity makes show up here.
     */
    private final List<App> locked = MyAccessibilityService.lockedAppList;

    @Before
    public void clearLists() {
        // The lists are static, so without clearing they would carry entries from one test into
        // the next.
        locked.clear();
        MainActivity.apps.clear();
        MainActivity.appviews.clear();
    }

    /**
     * setup() drives the activity through create, start, resume and visible; the idle then runs
     * whatever the activity posted to the main looper.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Builds an App with the package name + ".app", no icon, and a lock that ends the given number
     * of minutes from now. A negative value gives an end in the past, so -1 means the lock ended a
     * minute ago.
     */
    private static App lockedFor(String name, int minutes) {
        App app = new App(name, name + ".app", null);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, minutes);
        app.setLockTime(end);
        return app;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets pending layout from adapter changes run before the rows are read.
     */
    private static RecyclerView list(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.recyclerView);
    }

    /**
     * When the service is reported as running, the activity drops "old" (ended a minute ago) and
     * keeps "live" (60 minutes ahead). Only the remaining lock becomes a row, and no service is
     * started.
     */
    @Test
    public void runningServiceDropsExpiredLocksAndTheListShowsTheRest() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MyAccessibilityService.class);
        // The shadow reports this single entry from getRunningServices, so the activity sees its
        // own service as running.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        App live = lockedFor("live", 60);
        locked.addAll(Arrays.asList(lockedFor("old", -1), live));

        RecyclerView list = list(start());

        assertEquals(Collections.singletonList(live), locked);
        assertEquals(1, list.getChildCount());
        assertEquals("live", text(list.getChildAt(0), R.id.app_name));
        assertFalse(text(list.getChildAt(0), R.id.lock_time).isEmpty());
        assertNull(shadowOf(context).getNextStartedService());
    }

    /**
     * When no service is running, the expired lock is kept and the activity starts
     * MyAccessibilityService instead.
     */
    @Test
    public void stoppedServiceIsStartedAndNoLockIsDropped() {
        locked.add(lockedFor("old", -1));

        start();

        assertEquals(1, locked.size());
        assertEquals(MyAccessibilityService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Robolectric's defaults leave accessibility off and no battery exemption. The order of the
     * two getNextStartedActivity calls checks that the exemption request, with a "package:" URI,
     * comes before the accessibility settings screen.
     */
    @Test
    public void asksForAccessibilityAndBatteryExemptionWhenMissing() {
        MainActivity main = start();

        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + context.getPackageName(), battery.getDataString());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void asksNothingWhenServiceEnabledAndAppExempt() {
        // The enabled list names another service first and writes this app's package in upper
        // case, so this test passes only if the activity finds its entry in a colon-separated list
        // without regard to case.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other/.Service:COM.BELNEDEX.MUGDHA.ADDILOCK/com.belnedex.mugdha.addilock.service.MyAccessibilityService");
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);

        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    /**
     * Two AppViews are added before start. Clicking add shows the popup with both in its grid, and
     * the close button hides it again.
     */
    @Test
    public void pickerShowsEveryAppViewAndCloses() {
        MainActivity.appviews.add(new AppView(context, "A", null));
        MainActivity.appviews.add(new AppView(context, "B", null));
        MainActivity main = start();

        main.findViewById(R.id.add).performClick();
        View picker = MainActivity.mPopupWindow.getContentView();
        assertTrue(MainActivity.mPopupWindow.isShowing());
        assertEquals(2, ((GridLayout) picker.findViewById(R.id.grid)).getChildCount());

        picker.findViewById(R.id.ib_close).performClick();
        assertFalse(MainActivity.mPopupWindow.isShowing());

        // A new main screen, as after a rotation, gets the same views in its picker.
        start();
        // A View can have only one parent, so the same static AppViews can appear in this grid
        // only after they have left the first screen's grid.
        assertEquals(2, ((GridLayout) MainActivity.mPopupWindow.getContentView().findViewById(R.id.grid)).getChildCount());
    }

    /**
     * Tapping an AppView closes the picker and opens a duration popup. 1 hour plus 30 minutes is
     * 90 minutes, so the expected end is now + 90 × 60000 = 5,400,000 ms.
     */
    @Test
    public void durationPickerLocksTheTappedAppUntilNowPlusTheTime() {
        App app = new App("Alpha", "a.app", null);
        MainActivity.appviews.add(new AppView(context, app));
        MainActivity main = start();
        main.findViewById(R.id.add).performClick();

        MainActivity.appviews.get(0).performClick();
        assertFalse(MainActivity.mPopupWindow.isShowing());
        PopupWindow timer = shadowOf(context).getLatestPopupWindow();
        ((EditText) timer.getContentView().findViewById(R.id.hour)).setText("1");
        ((EditText) timer.getContentView().findViewById(R.id.minute)).setText("30");
        // This is measured just before the click, so it differs from the app's own timestamp by a
        // few milliseconds; the 2000 ms delta covers that.
        long end = System.currentTimeMillis() + 90 * 60000L;
        timer.getContentView().findViewById(R.id.done).performClick();

        assertEquals(end, app.getLockTime().getTimeInMillis(), 2000);
        assertEquals(Collections.singletonList(app), locked);
        assertEquals("Alpha", text(list(main).getChildAt(0), R.id.app_name));
        assertFalse(timer.isShowing());
    }

    /**
     * Each field always shows two digits. "5" becomes "05", and appending "7" gives "57".
     * Appending another digit yields 60, the minute cap, and clearing the field gives "00". On the
     * hour field, "9" becomes "09", and a further "5" yields 12, the hour cap.
     */
    @Test
    public void durationFieldsKeepTwoDigitsAndTheirCaps() {
        start().setTimer(new App("Alpha", "a.app", null));
        View timer = shadowOf(context).getLatestPopupWindow().getContentView();
        EditText hour = timer.findViewById(R.id.hour);
        EditText minute = timer.findViewById(R.id.minute);

        minute.setText("5");
        assertEquals("05", minute.getText().toString());
        minute.append("7");
        assertEquals("57", minute.getText().toString());
        minute.append("5");
        assertEquals("60", minute.getText().toString());
        minute.setText("");
        assertEquals("00", minute.getText().toString());
        hour.append("9");
        assertEquals("09", hour.getText().toString());
        hour.append("5");
        assertEquals("12", hour.getText().toString());
    }

    /**
     * Idling after the click lets the button's listener and any toast it raises run before the
     * assertions.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the minute dialog through getTimeInput and types into the EditText that the activity
     * placed as the first child of appcompat's custom FrameLayout.
     */
    private static AlertDialog minuteDialog(MainActivity main, App app, String input) {
        main.getTimeInput(app);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(input);
        return dialog;
    }

    /**
     * "30" gives an expected end of now + 30 × 60000 = 1,800,000 ms, within 2 s, and the app is
     * added to the locked list.
     */
    @Test
    public void minuteDialogLocksTheAppForThatLong() {
        App app = new App("Alpha", "a.app", null);
        AlertDialog dialog = minuteDialog(start(), app, "30");
        long end = System.currentTimeMillis() + 30 * 60000L;

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(end, app.getLockTime().getTimeInMillis(), 2000);
        assertEquals(Collections.singletonList(app), locked);
    }

    /**
     * Input that is not a number shows the "Input Error!!!" toast. Cancel closes the dialog,
     * leaves the lock time null and adds nothing to the list.
     */
    @Test
    public void minuteDialogRejectsNoNumberAndCancelCloses() {
        App app = new App("Alpha", "a.app", null);
        MainActivity main = start();

        click(minuteDialog(main, app, "ten"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Input Error!!!", ShadowToast.getTextOfLatestToast());

        AlertDialog dialog = minuteDialog(main, app, "10");
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(app.getLockTime());
        assertTrue(locked.isEmpty());
    }

    /**
     * Names compare in plain String order, where upper case letters come before lower case, so "B"
     * < "a" < "b".
     */
    @Test
    public void sortOrdersAppsByNameCaseSensitive() {
        List<App> apps = new ArrayList<>(Arrays.asList(new App("b", "b", null), new App("B", "B", null), new App("a", "a", null)));

        start().sort(apps);

        assertEquals("B", apps.get(0).getName());
        assertEquals("a", apps.get(1).getName());
        assertEquals("b", apps.get(2).getName());
    }

    /**
     * All four margins are set to 7 on MarginLayoutParams, while a view with plain LayoutParams
     * keeps the very same params object.
     */
    @Test
    public void setMarginsOnlyWhereTheLayoutParamsHaveMargins() {
        View withMargins = new View(context);
        withMargins.setLayoutParams(new ViewGroup.MarginLayoutParams(10, 10));
        View plain = new View(context);
        ViewGroup.LayoutParams plainParams = new ViewGroup.LayoutParams(10, 10);
        plain.setLayoutParams(plainParams);

        MainActivity.setMargins(withMargins, 7);
        MainActivity.setMargins(plain, 7);

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) withMargins.getLayoutParams();
        assertEquals(Arrays.asList(7, 7, 7, 7), Arrays.asList(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
        assertSame(plainParams, plain.getLayoutParams());
    }

    /**
     * An AppView built from an App shows its name and icon and returns that App. One built from a
     * name and an icon shows them, but getApp() returns null.
     */
    @Test
    public void appViewShowsLabelAndIconWithOrWithoutAnApp() {
        ColorDrawable icon = new ColorDrawable(0xff0000ff);
        App app = new App("Alpha", "a.app", icon);

        AppView fromApp = new AppView(context, app);
        AppView fromName = new AppView(context, "Beta", icon);

        assertEquals("Alpha", text(fromApp, R.id.app_name));
        assertSame(icon, ((ImageView) fromApp.findViewById(R.id.imageView)).getDrawable());
        assertSame(app, fromApp.getApp());
        assertEquals("Beta", text(fromName, R.id.app_name));
        assertNull(fromName.getApp());
    }
}
