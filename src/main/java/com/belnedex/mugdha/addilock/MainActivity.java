/*
 * Home screen that lists the currently locked apps and lets the user lock another app for a chosen
 * length of time. onCreate asks for the accessibility and battery-optimisation exemptions, drops
 * expired entries from the service's static locked list, starts the service if it is not running,
 * and binds that list to a RecyclerView. popup_init builds a full-screen grid from the AppViews
 * that SplashScreen prepared in the static appviews list. Tapping a view closes the grid and opens
 * setTimer, whose Done button sets the app's lock end time and adds the app to the shared list.
 */
package com.belnedex.mugdha.addilock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belnedex.mugdha.addilock.Adapter.RecyclerAdapter;
import com.belnedex.mugdha.addilock.Model.App;
import com.belnedex.mugdha.addilock.service.MyAccessibilityService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code used when opening the accessibility settings screen in checkPermission.
     */
    private static final int REQ_CODE = 40;
    /**
     * Static, so the anonymous listeners and getTimeInput can dismiss the grid through the class
     * rather than through an instance.
     */
    public static PopupWindow mPopupWindow;
    /**
     * Filled by SplashScreen.gen_appViews before this activity starts, and kept across activity
     * instances because the field is static.
     */
    public static List<AppView> appviews = new ArrayList<>();
    public static List<App> apps = new ArrayList<>();
    private PopupWindow mTimePicker;
    ConstraintLayout main;
    /**
     * Must equal the class name that ActivityManager reports for the running service, because
     * checkServiceRunning compares the two exactly.
     */
    private String serviceName = "com.belnedex.mugdha.addilock.service.MyAccessibilityService";
    /**
     * Kept as a field so the Done button in setTimer can refresh the list after it adds an app.
     */
    RecyclerAdapter adapter;

    private static final String TAG = "Tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main = findViewById(R.id.main);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Each of these calls may open a settings screen with startActivityForResult; onCreate
        // carries on without waiting for a result.
        checkPermission();
        checkBatteryOpt();

        // Expired entries are pruned only when the service is found running. Any entry whose lock
        // end time is already before now is dropped.
        if(checkServiceRunning()) {

            // Drop apps whose lock time has already expired
            List<App> toRemove = new ArrayList<>();
            if(MyAccessibilityService.lockedAppList!=null) {
                Date now = new Date();
                for (App app : MyAccessibilityService.lockedAppList) {
                    if (app.getLockTime().getTime().before(now)) toRemove.add(app);
                }

                // The removal happens after the loop because removing from a list while a for-each
                // is iterating over it throws ConcurrentModificationException.
                MyAccessibilityService.lockedAppList.removeAll(toRemove);
            }
        }

        // The running check is made again here, so the service is started only when it was not
        // found.
        if (!checkServiceRunning()) {
            startService(new Intent(this, MyAccessibilityService.class));
        }

        // The adapter is built from the service's static lockedAppList; setTimer adds to that same
        // list and then calls notifyDataSetChanged on this adapter.
        adapter = new RecyclerAdapter(MyAccessibilityService.lockedAppList);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // Builds the grid popup; showpop only displays it, so getssid depends on this call having
        // run first.
        popup_init();
    }

    public void sort(List<App> apps) {
        // Sorts the given list in place by name, using the same order as SplashScreen.getApp.
        Collections.sort(apps, new SortByName());
    }

    /**
     * Matches running services by fully qualified class name, so serviceName must equal the
     * service's class name exactly.
     */
    public boolean checkServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no practical limit on how many entries are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d(TAG, "checkServiceRunning: " + service.service.getClassName());
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Takes a View so it can act as a click handler; it only shows the popup that popup_init
     * built.
     */
    public void getssid(View view) {
        showpop();
    }

    private void showpop() {
        // Centres the popup over the main layout; mPopupWindow is still null if popup_init has
        // never run.
        mPopupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
    }

    public void popup_init() {

        // Inflated with no parent, so the PopupWindow created next is the only container for this
        // view.
        View customView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);

        mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        final GridLayout gridLayout = customView.findViewById(R.id.grid);


        // The layout is freshly inflated on every call, so the grid is filled here unless the
        // layout already declares its own children.
        if (gridLayout.getChildCount() == 0) {
            for (final AppView appView : appviews) {

                // setOnClickListener replaces the listener set by an earlier activity, so taps
                // always reach setTimer on the newest MainActivity.
                appView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.mPopupWindow.dismiss();
                        // getApp returns the App that SplashScreen passed to the AppView
                        // constructor; it would be null for a view built from a name and icon
                        // alone.
                        setTimer(appView.getApp());
                    }
                });
                // The AppViews live in a static list and outlive this activity. A view can have
                // only one parent, and addView throws if it already has one, so views still
                // attached to an older grid are moved from it to this one.
                if (appView.getParent() != null) {
                    ((ViewGroup) appView.getParent()).removeView(appView);
                }
                gridLayout.addView(appView);
            }
        }

        Button closeButton = customView.findViewById(R.id.ib_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the grid; the popup and its views stay in place for the next showpop.
                MainActivity.mPopupWindow.dismiss();
            }
        });
    }


    /**
     * Opens a focusable popup with hour and minute fields for the chosen app. On Done, the entered
     * hours and minutes are added to the current time and stored as the app's lock end; for
     * example, 01 and 30 entered at 14:00 give 15:30.
     */
    public void setTimer(final App app) {
        View customView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.duration_picker, null);
        mTimePicker = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button doneButton = customView.findViewById(R.id.done);
        final EditText h = customView.findViewById(R.id.hour);
        final EditText m = customView.findViewById(R.id.minute);

        // Keeps the field at exactly two digits
        class NumberValidator implements TextWatcher {
            EditText e;
            /**
             * afterTextChanged calls setText, which fires afterTextChanged again; while this flag
             * is set, that nested call returns at once instead of looping.
             */
            boolean validateLock = false;

            NumberValidator(EditText e) {
                this.e = e;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validateLock == true) return;
                validateLock = true;
                String validatedText = validate(s.toString());
                e.setText(validatedText);
                // Puts the caret after the second digit, so the next digit typed is appended and
                // validate then shifts the oldest digit out.
                e.setSelection(2);
                validateLock = false;

            }

            /**
             * With more than two characters the first is dropped, so typing 7 into "05" gives
             * "057" and then "57". Shorter text is padded with zeros: "5" becomes "05" and an
             * empty field "00".
             */
            private String validate(String s) {
                if (s.length() > 2) {
                    s = s.substring(1);
                } else if (s.length() < 2) {
                    s = "00".substring(s.length()) + s;
                }
                return s;
            }
        }

        // Two digits, capped at 12
        class HourValidator implements TextWatcher {
            EditText e;
            boolean validateLock = false;

            HourValidator(EditText e) {
                this.e = e;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validateLock == true) return;
                validateLock = true;
                String validatedText = validate(s.toString());
                e.setText(validatedText);
                e.setSelection(2);
                validateLock = false;

            }

            /**
             * Pads or trims like NumberValidator, then caps the value at 12. For example, typing 9
             * into "12" gives "129", which is trimmed to "29" and then capped to "12". If the two
             * characters do not parse as a number, parseInt throws and the text is returned
             * unchanged.
             */
            private String validate(String s) {
                String ret;
                if (s.length() > 2) {
                    s = s.substring(1);
                } else if (s.length() < 2) {
                    s = "00".substring(s.length()) + s;
                }
                ret = s;
                try {
                    if (Integer.parseInt(s) > 12) {
                        ret = "12";
                    }
                } catch (Exception ex) {

                }
                return ret;
            }
        }

        // Two digits, capped at 60
        class MinuteValidator implements TextWatcher {
            EditText e;
            boolean validateLock = false;

            MinuteValidator(EditText e) {
                this.e = e;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (validateLock == true) return;
                validateLock = true;
                String validatedText = validate(s.toString());
                e.setText(validatedText);
                e.setSelection(2);
                validateLock = false;

            }

            /**
             * Same trimming and padding as the hour check, but the cap is 60, so "75" becomes "60"
             * and "5" becomes "05".
             */
            private String validate(String s) {
                String ret;
                if (s.length() > 2) {
                    s = s.substring(1);
                } else if (s.length() < 2) {
                    s = "00".substring(s.length()) + s;
                }
                ret = s;
                try {
                    if (Integer.parseInt(s) > 60) {
                        ret = "60";
                    }
                } catch (Exception ex) {

                }
                return ret;
            }
        }


        // Both watchers on the hour field run after each edit, in the order they were added. Each
        // has its own validateLock, so a setText made by one still reaches the other.
        h.addTextChangedListener(new NumberValidator(h));
        h.addTextChangedListener(new HourValidator(h));
        m.addTextChangedListener(new MinuteValidator(m));

        // Puts each caret at the end of the field, the same position that afterTextChanged
        // restores after every edit.
        h.setSelection(2);
        m.setSelection(2);




        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock end is counted from the moment Done is pressed, not from when the popup
                // was opened.
                final Calendar calendar = Calendar.getInstance();
                // Adding to Calendar.HOUR rolls minutes and days over as needed; for example,
                // 23:30 plus 02 hours gives 01:30 on the next day.
                calendar.add(Calendar.HOUR, Integer.parseInt(h.getText().toString()));
                calendar.add(Calendar.MINUTE, Integer.parseInt(m.getText().toString()));

                // The end time is stored on the App object itself, so if the same object is
                // already in the list, its entry is updated in place.
                app.setLockTime(calendar);
                if(!checkServiceRunning()) {
                    startService(new Intent(getBaseContext(), MyAccessibilityService.class));
                }
                // The service is started first so there is a running service to enforce the new
                // lock in its static list.
                // An app locked again keeps its one entry, with the new lock time.
                if (!MyAccessibilityService.lockedAppList.contains(app))
                    MyAccessibilityService.lockedAppList.add(app);
                // Refreshes the locked-app list shown by the adapter, which is built from
                // lockedAppList in onCreate.
                adapter.notifyDataSetChanged();
                mTimePicker.dismiss();
            }
        });

        // The popup must be focusable for its EditTexts to take keyboard input; update applies the
        // new setting to the popup.
        mTimePicker.setFocusable(true);
        mTimePicker.update();

        mTimePicker.showAtLocation(main, Gravity.CENTER,0,0);
    }



    /**
     * Dialog for a lock length given in minutes only. Entering 15 sets the lock end to 15 minutes
     * from now. Input that is not a number makes parseInt throw, and a toast is shown instead of
     * setting a lock.
     */
    public void getTimeInput(final App app) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Lock Duration For " + app.getName() + " in minute:");

        final EditText input = new EditText(this);
        builder.setView(input);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                try {
                    int duration = Integer.parseInt(text);
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, duration);
                    app.setLockTime(calendar);
                    dialog.cancel();
                    // The app is only added when the service has a list that does not hold it yet.
                    if (MyAccessibilityService.lockedAppList != null && !MyAccessibilityService.lockedAppList.contains(app))
                        MyAccessibilityService.lockedAppList.add(app);
                    // Also closes the app grid, since the dialog is reached from a grid selection.
                    MainActivity.mPopupWindow.dismiss();
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Input Error!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Applies the same margin to all four sides, but only when the view's layout params support
     * margins; otherwise the view is left unchanged. requestLayout makes the new margins take
     * effect.
     */
    public static void setMargins(final View v, final int margin) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(margin, margin, margin, margin);
            v.requestLayout();
        }
    }

    /**
     * Returns true only when accessibility is enabled overall and this app's service appears among
     * the enabled services. If the setting is missing, accessibilityEnabled stays 0 and the method
     * returns false.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of package/class component
        // names, which is why the split is on ':'.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    Log.d(TAG, "isAccessibilitySettingsOn: " + accessibilityService);
                    // The match ignores case and must cover the whole package/class name of this
                    // app's service.
                    if (accessibilityService.equalsIgnoreCase("com.belnedex.mugdha.addilock/com.belnedex.mugdha.addilock.service.MyAccessibilityService")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean isBatteryOpt() {
        boolean isWhiteListing = true;
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Before API 23 there are no battery optimisations, so the method reports the app as
        // exempt (true).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isWhiteListing = pm.isIgnoringBatteryOptimizations(this.getPackageName());

        }
        return isWhiteListing;
    }

    void checkBatteryOpt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            boolean isWhiteListing = isBatteryOpt();

            // The system prompt is shown only when the app is not already exempt, so users who are
            // already exempt are not asked again.
            if (!isWhiteListing) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Request code 43 keeps this result separate from the accessibility request, which
                // uses REQ_CODE.
                startActivityForResult(intent, 43);
            }
        }
    }

    void checkPermission() {
        if (!isAccessibilitySettingsOn(this)) {
            // Opens the general accessibility settings screen, where the user has to turn the
            // service on by hand.
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(intent, REQ_CODE);

        } else {
            Log.d(TAG, "checkPermission: True");
        }
    }
}
