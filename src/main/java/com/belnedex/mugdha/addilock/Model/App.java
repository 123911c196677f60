/*
 * Holds one app's display name, package name and icon, fixed by the constructor, plus a lock end
 * time that is mutable and stays null until setLockTime is called.
 */
package com.belnedex.mugdha.addilock.Model;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

/**
 * One installed app. The lock time is when its lock ends.
 */
public class App {
    String name;
    String packageName;
    Drawable icon;
    /**
     * Null for an App that was never locked; the list adapter formats it without a null check.
     */
    Calendar lockTime;

    public App(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Calendar getLockTime() {
        return lockTime;
    }

    public void setLockTime(Calendar lockTime) {
        this.lockTime = lockTime;
    }
}
