/*
 * Shows the minute choices from the sleep_minutes array. A pick schedules a main-thread Handler
 * task that, after that many minutes, sends the global "send_to_service_data1" broadcast and then
 * the local "sleeper_time_broadcast". The screen finishes right away while the task stays queued.
 */
package com.zalnorix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sekhontech.singledemo.R;

/**
 * Sleep timer: the radio stops when the minutes picked have passed.
 */
public class TimerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.sleep_minutes)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each entry must be a whole number, or parseInt throws; "5" gives 5 * 60000L = 300000 ms.
        int minutes = Integer.parseInt(parent.getItemAtPosition(position).toString());
        // The application context is captured because the task runs long after this activity has
        // finished.
        final Context context = getApplicationContext();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("send_to_service_data1"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("sleeper_time_broadcast"));
            }
        }, minutes * 60000L);
        finish();
    }
}
