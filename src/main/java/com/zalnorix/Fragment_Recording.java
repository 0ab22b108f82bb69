/*
 * Lists the file names in DOWNLOAD_PATH in sorted order, so "a.mp3" comes before "b.mp3". A tap
 * stores that file's absolute path and its name as the last station, then broadcasts code 21 on
 * "send_to_service_data" so the service plays it. The folder is read once in onCreate, so files
 * saved while this screen is open appear only when it is opened again.
 */
package com.zalnorix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.constant.Constant;
import app.preference.MyPreference;

import com.sekhontech.singledemo.R;

import java.io.File;
import java.util.Arrays;

/**
 * The recordings saved in DOWNLOAD_PATH; a tap plays one.
 */
public class Fragment_Recording extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        String[] names = new File(Constant.DOWNLOAD_PATH).list();
        // File.list() returns null when the folder is missing or unreadable; an empty array lets
        // the sort and the adapter run and shows an empty list.
        if (names == null)
            names = new String[0];
        Arrays.sort(names);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = parent.getItemAtPosition(position).toString();
        // The broadcast carries only the code, not the path, so the path and title are stored
        // before it is sent.
        MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(new File(Constant.DOWNLOAD_PATH, name).getAbsolutePath());
        MyPreference.getInstance(getApplicationContext()).setLastAlbumURLTitle(name);
        Intent intentForService = new Intent("send_to_service_data");
        intentForService.putExtra("activityMessage", 21);
        sendBroadcast(intentForService);
    }
}
