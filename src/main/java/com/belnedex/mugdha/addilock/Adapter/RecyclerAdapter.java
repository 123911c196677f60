/*
 * Binds a list of App objects to rows inflated from the locked_app layout. onCreateViewHolder
 * inflates a row and caches its name, time and icon views in a MyViewHolder. onBindViewHolder
 * fills those views from the App at that position, and getItemCount reports the list's current
 * size.
 */
package com.belnedex.mugdha.addilock.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedex.mugdha.addilock.Model.App;
import com.belnedex.mugdha.addilock.R;

import java.text.DateFormat;
import java.util.List;

/**
 * Shows the given list itself, not a copy, so later changes show after notifyDataSetChanged().
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {
    List<App> apps;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView appName;
        TextView lockTime;
        ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            appName = view.findViewById(R.id.app_name);
            lockTime = view.findViewById(R.id.lock_time);
            imageView = view.findViewById(R.id.imageView);
        }
    }

    public RecyclerAdapter(List<App> apps) {
        this.apps = apps;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the parent to RecyclerView
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.locked_app, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        App app = apps.get(position);
        holder.appName.setText(app.getName());
        holder.imageView.setImageDrawable(app.getIcon());
        // Every bound App must already have a lock time, or getLockTime().getTime() throws; the
        // end time is shown as short date and short time in the default locale.
        holder.lockTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(app.getLockTime().getTime()));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
