/*
 * Displays one app as a small view, with its label and icon, inflated from the app_icon layout.
 * Each constructor stores the name and icon first and then calls init, which inflates the layout
 * into this view and fills in the text and image. Only the App-based constructor keeps the App, so
 * getApp returns null for views built from a name and icon alone.
 */
package com.belnedex.mugdha.addilock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedex.mugdha.addilock.Model.App;

public class AppView extends ConstraintLayout {
    View rootView;
    TextView appName;
    ImageView imageView;
    String name;

    public App getApp() {
        return app;
    }

    App app;

    Drawable icon;

    public AppView(Context context, String name, Drawable icon) {
        super(context);
        this.name = name;
        this.icon = icon;
        init(context);
    }

    public AppView(Context context, App app) {
        super(context);
        this.name = app.getName();
        this.icon = app.getIcon();
        this.app = app;
        init(context);
    }

    private void init(Context context) {
        // Because this view is passed as the root, the layout's views are attached as its children
        // and the returned root is this view itself.
        rootView = inflate(context, R.layout.app_icon, this);

        appName = rootView.findViewById(R.id.app_name);
        imageView = rootView.findViewById(R.id.imageView);

        appName.setText(name);
        imageView.setImageDrawable(icon);

    }
}
