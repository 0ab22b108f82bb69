/*
 * Shows one entry of a playlist handed over in the launching intent and lets the user step through
 * it. Playback itself runs in BassService: the activity sends it integer codes through one reused
 * intent and listens for its codes and for volume changes on local broadcasts. The tag on the play
 * button, "play" or "pause", decides which code the next press sends, and the back button reads it
 * to decide whether to stop the service. The current URL, title and image are stored in
 * MyPreference, and onCreate compares the stored URL to choose between reattaching to running
 * playback and starting new playback.
 */
package com.zalnorix;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.constant.Constant;
import app.imageloader.ImageLoader;
import app.preference.MyPreference;
import app.radioservice.BassService;
import app.util.Logger;
import app.util.SquareImageView;

import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Playlist read from the "list_data" extra; when it is null only the share and sleep buttons
     * get listeners and no receiver is registered.
     */
    private ArrayList<CurrentPlayListBean> list;
    private SquareImageView ivImageView;
    private ImageLoader mImageLoader;
    private ImageView btnPlayPause;
    private SeekBar seekBar;
    private Intent intentForService;
    /**
     * Link of the entry opened in onCreate with every "url=" removed, so "url=abc" becomes "abc";
     * forward and backward do not update it.
     */
    private String url;
    private ImageView iv_recordlist, iv_share, iv_sleep;
    private AudioManager audioManager;
    TextView tv_title;
    private RefreshDataBroadCast refreshBroadCast;
    private VolumeChangedBroadcast mVolumeChangedBroadcast;
    /**
     * Index into list, moved by exactly one per forward or backward press and saved to preferences
     * on back press.
     */
    private int position;
    private ImageView btnForward;
    private ImageView btnBackward;
    Button iv_record;
    LinearLayout linear_fb_whatsapp, linear_web_youtube;
    FloatingActionButton fab, fabclose, fab_youtube, fab_web, fab_whatsapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Starts BassService before anything is broadcast to it, but only if no running service
        // with its class name is found.
        isAudioPlayService();
        // getInt gives 0 when the "position" key is absent, which selects the first entry.
        position = getIntent().getExtras().getInt("position");
        list = (ArrayList<CurrentPlayListBean>) getIntent().getExtras().getSerializable("list_data");
        btnPlayPause = findViewById(R.id.iv_playpause);
        mImageLoader = ImageLoader.getInstance(this);
        btnBackward = findViewById(R.id.btnBackward);
        btnForward = findViewById(R.id.btnForward);
        seekBar = findViewById(R.id.seekbar);
        iv_recordlist = findViewById(R.id.iv_record_list);
        iv_record = findViewById(R.id.iv_record);
        iv_share = findViewById(R.id.iv_share);
        iv_sleep = findViewById(R.id.iv_sleep);
        seekBar.setVisibility(View.VISIBLE);
        iv_record.setVisibility(View.GONE);
        iv_recordlist.setVisibility(View.GONE);
        linear_fb_whatsapp = findViewById(R.id.linear_fb_whatsapp);
        linear_web_youtube = findViewById(R.id.linear_web_youtube);
        linear_web_youtube.setVisibility(View.GONE);
        linear_fb_whatsapp.setVisibility(View.GONE);
        tv_title = findViewById(R.id.tv_title);
        if (list != null) {
            // Constant.ALBUM holds the current title; the share handler reads it at click time.
            Constant.ALBUM = list.get(position).getTitle();
        }
        ivImageView = findViewById(R.id.iv_songimage);
        // The "play" tag means the next press sends code 24 and switches the tag to "pause".
        btnPlayPause.setTag("play");
        // Every message to the service reuses this one intent with action "send_to_service_data",
        // sent with the global sendBroadcast; each send first overwrites the "activityMessage"
        // extra.
        intentForService = new Intent("send_to_service_data");

        if (list != null) {
            tv_title.setText(list.get(position).getTitle());
            url = list.get(position).getLink().replace("url=", "");
            // Must run after url is set, because onBassServiceConnected compares url with the
            // stored last URL.
            onBassServiceConnected();
            setVolumeControls();
            btnBackward.setOnClickListener(this);
            btnForward.setOnClickListener(this);
            // The first entry disables backward and the last disables forward; a one-entry list
            // disables both.
            if (position == 0) {
                btnBackward.setEnabled(false);
            }
            if (position == list.size() - 1) {
                btnForward.setEnabled(false);
            }

            // An empty image string falls back to the app icon.
            if (list.get(position).getImage().length() > 0) {
                mImageLoader.DisplayImage(list.get(position).getImage(), ivImageView);
            } else {
                ivImageView.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
            }
            btnPlayPause.setOnClickListener(this);
            refreshBroadCast = new RefreshDataBroadCast();
            // Registered through LocalBroadcastManager, so only broadcasts sent through it in this
            // process reach these receivers; onDestroy unregisters them.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshBroadCast, new IntentFilter("senddata"));
            mVolumeChangedBroadcast = new VolumeChangedBroadcast();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVolumeChangedBroadcast, new IntentFilter("vol_changed"));
            // One receiver instance serves two actions, but its onReceive acts only on
            // "vol_changed".
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVolumeChangedBroadcast, new IntentFilter("sleeper_time_broadcast"));
        } else {
            Toast.makeText(getApplicationContext(), "Please select any channel first.", Toast.LENGTH_SHORT).show();
        }

        iv_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String app_name = PlayerActivity.this.getResources().getString(R.string.app_name);
                String play_store_link = "https://play.google.com/store/apps/details?id=" + PlayerActivity.this.getPackageName();
                // Built from Constant.ALBUM when clicked, so the text follows any forward or
                // backward move.
                String share_message = " I am Listening to " + Constant.ALBUM + " on " + app_name;
                String message1 = ".You too can listen by using this app: " + play_store_link;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share_message + message1);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        });

        iv_sleep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(PlayerActivity.this, TimerActivity.class));
            }
        });

    }

    /**
     * If the stored URL equals url (ignoring case) and the BASS channel is active, sends code 23
     * and leaves the button unselected. Otherwise it starts playback only when the "isPlayAuto"
     * extra is true; getBoolean gives false when it is absent. When the URLs differ it first
     * stores this entry's URL, image and title.
     */
    private void onBassServiceConnected() {
        if (MyPreference.getInstance(getApplicationContext()).getLastAlbumURL().equalsIgnoreCase(url)) {
            Logger.error("Enter in the first condition");
            // Only a channel state equal to 1 takes this branch; any other state goes to the
            // isPlayAuto check.
            if (BASS.BASS_ChannelIsActive(BassService.chan) == 1) {
                Logger.error("Enter in the first condition  MusicService.isMediaPlayerRunning()==1");
                intentForService.putExtra("activityMessage", 23);
                sendBroadcast(intentForService);
                // The tag stays "play" here, so the next press still sends code 24.
                btnPlayPause.setSelected(false);

            } else {
                Logger.error("Enter in the first condition  MusicService.isMediaPlayerRunning()!=1");
                boolean flag = getIntent().getExtras().getBoolean("isPlayAuto");
                if (flag)
                    startMusicPlayer();
            }
        } else {
            Logger.error("Enter in the else condition");
            MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(url);
            MyPreference.getInstance(getApplicationContext()).setLastAlbumURLImage(list.get(position).getImage());
            MyPreference.getInstance(getApplicationContext()).setLastAlbumURLTitle(list.get(position).getTitle());
            boolean flag = getIntent().getExtras().getBoolean("isPlayAuto");
            if (flag)
                startMusicPlayer();
        }
    }


    /**
     * Ties the seek bar to STREAM_MUSIC: its range is 0 to the stream maximum and it starts at the
     * current volume, so with a maximum of 15 and a volume of 7 it shows 7 of 15.
     */
    private void setVolumeControls() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(maxVolume);
        seekBar.setProgress(currentVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Runs for every change, including setProgress calls from VolumeChangedBroadcast,
                // because fromUser is not checked; flag 0 asks for no system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == btnPlayPause) {
            // The selected state mirrors the tag: "pause" is selected after code 24 and "play" is
            // unselected after code 25.
            if (btnPlayPause.getTag().toString().equalsIgnoreCase("play")) {
                intentForService.putExtra("activityMessage", 24);
                sendBroadcast(intentForService);
                btnPlayPause.setTag("pause");
                btnPlayPause.setSelected(true);

            } else {
                intentForService.putExtra("activityMessage", 25);
                sendBroadcast(intentForService);
                btnPlayPause.setSelected(false);
                btnPlayPause.setTag("play");

            }

        } else if (view == btnForward) {
            try {
                // The position moves first and every later step uses the new index. The button
                // resets to "play", then preferences are written, then startMusicPlayer sends code
                // 21.
                position = position + 1;
                btnPlayPause.setSelected(false);
                btnPlayPause.setTag("play");
                Constant.ALBUM = list.get(position).getTitle();
                tv_title.setText(list.get(position).getTitle());
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURLTitle(list.get(position).getTitle());
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(list.get(position).getLink().replace("url=", ""));
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURLImage(list.get(position).getImage());
                startMusicPlayer();
                // With three entries, moving from 1 to 2 reaches size minus one and disables
                // forward; backward is re-enabled after every forward move.
                if (position == list.size() - 1) {
                    btnForward.setEnabled(false);
                }

                if (list.get(position).getImage().length() > 0) {
                    // Clears the previous entry's art before the new image is requested.
                    ivImageView.setImageDrawable(null);
                    mImageLoader.DisplayImage(list.get(position).getImage(), ivImageView);
                } else {
                    ivImageView.setImageBitmap(null);
                    ivImageView.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
                }
                btnBackward.setEnabled(true);
            } catch (NullPointerException e) {
                Log.e("errror", "Outofbound");
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("errror", "Outofbound");
            }


        } else if (view == btnBackward) {
            try {
                // Mirrors the forward branch with the index stepping down by one.
                position = position - 1;
                btnPlayPause.setSelected(false);
                btnPlayPause.setTag("play");
                Constant.ALBUM = list.get(position).getTitle();
                tv_title.setText(list.get(position).getTitle());
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURLTitle(list.get(position).getTitle());
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(list.get(position).getLink().replace("url=", ""));
                MyPreference.getInstance(getApplicationContext()).setLastAlbumURLImage(list.get(position).getImage());
                startMusicPlayer();

                // Moving from 1 to 0 disables backward; forward is re-enabled below after every
                // backward move.
                if (position == 0) {
                    btnBackward.setEnabled(false);
                }

                if (list.get(position).getImage().length() > 0) {
                    ivImageView.setImageDrawable(null);
                    mImageLoader.DisplayImage(list.get(position).getImage(), ivImageView);
                } else {
                    ivImageView.setImageBitmap(null);
                    ivImageView.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
                }
                btnForward.setEnabled(true);
            } catch (NullPointerException e) {
                Log.e("errror", "Outofbound");
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("errror", "Outofbound");
            }
        }
    }


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mVolumeChangedBroadcast);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshBroadCast);
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        Logger.error("Position:-->" + position);
        // Only the "pause" tag frees BASS and stops the service; with "play" the service is left
        // as it is. The position is saved in either case.
        if (btnPlayPause.getTag().toString().equalsIgnoreCase("pause")) {
            BASS.BASS_Free();
            stopService(new Intent(getApplicationContext(), BassService.class));

        }
        MyPreference.getInstance(this).setLastAlbumItemPos(position);
        super.onBackPressed();
    }

    private void isAudioPlayService() {
        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            startService(new Intent(this, BassService.class));
        }
    }

    /**
     * Finds BassService by comparing each running service's class name with a fixed string, so
     * that string has to match the service's fully qualified name; Integer.MAX_VALUE puts no limit
     * on how many services are listed.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("app.radioservice.BassService".equals(service.service.getClassName())) {
                Logger.error("  MusicPlayer Service Is running...");
                return true;
            }
        }
        Logger.error("  MusicPlayer Service Is not running...");
        return false;
    }

    /**
     * Makes sure the service is started, then sends code 21 on the shared intent; forward,
     * backward and the isPlayAuto path all start playback through here.
     */
    private void startMusicPlayer() {
        isAudioPlayService();
        Logger.error("Sending the broadcast..... for play songs");
        intentForService.putExtra("activityMessage", 21);
        sendBroadcast(intentForService);
    }

    /**
     * Reads "serviceMessage", which defaults to 0. Codes 5 and 9 unselect the play button without
     * touching its tag, codes 20 and 2 only log, and any other code is ignored.
     */
    private class RefreshDataBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("serviceMessage", 0)) {
                case 5:
                    btnPlayPause.setSelected(false);
                    break;
                case 9:
                    btnPlayPause.setSelected(false);
                    break;
                case 20:
                    Logger.error("Songs Playing...");
                    break;
                case 2:
                    Logger.error("Can't play the stream");
                    break;
            }
        }
    }

    /**
     * Re-reads the stream volume on "vol_changed" and moves the seek bar to it; that setProgress
     * fires onProgressChanged, which writes the same value back to the stream.
     */
    private class VolumeChangedBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("vol_changed")) {
                if (audioManager == null) {
                    // audioManager is fetched here only if it is still null.
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar.setProgress(currentVolume);


            }
        }
    }


}
