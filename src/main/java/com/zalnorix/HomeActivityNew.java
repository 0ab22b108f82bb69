/*
 * Main player screen for one radio stream. It starts BassService if that service isn't running,
 * then drives it by broadcasting a reused "send_to_service_data" intent whose integer
 * "activityMessage" extra selects the command. It listens on local "senddata" broadcasts whose
 * "serviceMessage" code updates the title, buffer text, play state and cover art. The play
 * button's tag string ("play" or "pause"), mirrored in the static TAG, decides which command the
 * next tap sends and whether onDestroy shuts down the audio library and service. Titles of the
 * form artist-hyphen-title are split, and the artist is looked up over HTTP for an image URL that
 * is handed back to the service. Recording is toggled through the service, and a name prompt then
 * renames the temporary file; other local broadcasts keep the volume seek bar in step and close
 * the screen when the sleep timer fires.
 */
package com.zalnorix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.constant.Constant;
import app.imageloader.ImageLoader;
import app.preference.MyPreference;
import app.radioservice.BassService;
import app.util.Logger;
import app.util.SquareImageView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button wired in AddListener; onClick tells them apart by
 * view id.
 */
public class HomeActivityNew extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so these point at the views of the most recently created instance and can be read
     * from outside the activity.
     */
    public static ImageView iv_playpause;
    public static Chronometer chronometer;
    public static Button iv_record;
    /**
     * Mirrors the play button's tag after each play/pause change made in this class, so code
     * without the view can read the state.
     */
    public static String TAG = "pause";
    /**
     * Finishes this screen when a "sleeper_time_broadcast" local broadcast arrives; registered in
     * onCreate.
     */
    SleeperTimeBroadcast mSTimeBroadcast;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    ImageView btnForward, btnBackward;
    FloatingActionButton fab, fab_youtube, fab_web, fab_whatsapp, fabclose;
    SquareImageView iv_station;
    private TextView tv_title;
    ImageView iv_share, iv_sleep, iv_television, iv_background, iv_recordlist;
    LinearLayout linearLayout;
    RelativeLayout relative_chronometer, relative_duration;

    long total_duration = 0;
    long current_duration = 0;
    Boolean isFabOpen = false;
    FrameLayout relative;
    private RefreshDataBroadCast refreshBroadCast;
    /**
     * One Intent reused for every command to the service; putExtra overwrites only the key it
     * sets, so extras such as "recStatus" or "progress" from earlier sends still ride along on
     * later ones.
     */
    private Intent intentForService;
    private ImageLoader mImageLoader;
    /**
     * Set while the error dialog is up, so repeated offline reports don't stack dialogs.
     */
    private boolean isErrorDialogShow;
    private TextView tvBufferStatus;
    private String url;
    private AudioManager audioManager;
    /**
     * True between the start and stop taps of the record button; while set, the play path refuses
     * to run and shows a toast instead.
     */
    private boolean isRec;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    private VolumeChangedBroadcast mVolumeChangedBroadcast;
    private boolean permissionToRecordAccepted = false;
    private boolean permissionToWriteAccepted = false;
    private boolean permissionToReadAccepted = false;
    /**
     * Requested together in onCreate; onRequestPermissionsResult reads the results by index in
     * this order.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private TextView tv_start_time, tv_finish_time;
    public int position;
    SeekBar seekBar;
    Handler myHandler;
    /**
     * HLS playlist passed as the intent data to the video player screen opened by the television
     * button.
     */
    String STREAM_VIDEO_URL = "http://203.0.113.10:1935/live/live/playlist.m3u8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Runtime requests exist only from API 23; on older devices none is made, and
        // onRequestPermissionsResult is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 200);
        }
        // Creates the recordings directory if it is missing, whatever the storage state;
        // setAudioName later renames files inside it.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Constant.DOWNLOAD_PATH);
            if (!dir.isDirectory())
                dir.mkdirs();
        } else {
            File dir = new File(Constant.DOWNLOAD_PATH);
            if (!dir.isDirectory())
                dir.mkdirs();
        }
        init();
        AddListener();
        // StartService, reached through SetList, overwrites this with "play", so after onCreate
        // the tag reads "play" and the first tap takes the play path.
        iv_playpause.setTag("pause");
        SetList(Constant.Song_Url);
        myHandler = new Handler();
        String recording_status = getResources().getString(R.string.recording_status);
        // The string resource switches the recording controls; any value other than "true" or
        // "false" leaves the visibility set by the layout.
        if (recording_status.equalsIgnoreCase("true")) {
            iv_record.setVisibility(View.VISIBLE);
            iv_recordlist.setVisibility(View.VISIBLE);
        } else if (recording_status.equalsIgnoreCase("false")) {
            iv_record.setVisibility(View.GONE);
            iv_recordlist.setVisibility(View.GONE);
        }
        setVolumeControls();
        mVolumeChangedBroadcast = new VolumeChangedBroadcast();
        // Receivers go through LocalBroadcastManager, while commands to the service are sent with
        // the global sendBroadcast.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mVolumeChangedBroadcast, new IntentFilter("vol_changed"));
        mSTimeBroadcast = new SleeperTimeBroadcast();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSTimeBroadcast, new IntentFilter("sleeper_time_broadcast"));


    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            intentForService.putExtra("progress", progress);
            intentForService.putExtra("activityMessage", 32);
            sendBroadcast(intentForService);
        }
    }

    /**
     * Makes sure the service runs, creates the command intent, and registers the "senddata"
     * receiver once. It then resets the play and record buttons to their idle tags. SetList calls
     * it on every pause tap, so these resets happen again each time.
     */
    public void StartService() {
        isAudioPlayService();
        intentForService = new Intent("send_to_service_data");
        mImageLoader = ImageLoader.getInstance(this);
        // The null check keeps repeated SetList calls from registering a second receiver for the
        // same action.
        if (refreshBroadCast == null) {
            refreshBroadCast = new RefreshDataBroadCast();
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshBroadCast, new IntentFilter("senddata"));
        }
        iv_playpause.setTag("play");
        iv_playpause.setSelected(false);
        iv_record.setSelected(true);
        iv_record.setTag("start_rec");
    }

    /**
     * Scans all running services for one whose class name matches BassService, logging the result
     * both ways.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BassService.class.getName().equals(service.service.getClassName())) {
                Logger.error("  MusicPlayer Service Is running...");
                return true;
            }
        }
        Logger.error("  MusicPlayer Service Is not running...");
        return false;
    }

    /**
     * Starts BassService only when the scan finds it absent, so repeated calls don't re-deliver a
     * start intent to a running service.
     */
    private void isAudioPlayService() {
        if (!isMyServiceRunning()) {
            Logger.error("  MusicPlayer Service Start ...");
            Intent mServiceIntent = new Intent(this, BassService.class);
            startService(mServiceIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                // An interrupted request delivers empty results
                if (grantResults.length >= 3) {
                    permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionToWriteAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    permissionToReadAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
        // The flags start false, so an interrupted request with empty results finishes the screen,
        // as does any denial.
        if (!permissionToRecordAccepted) super.finish();
        if (!permissionToWriteAccepted) super.finish();
        if (!permissionToReadAccepted) super.finish();
    }

    @Override
    public void onBackPressed() {
        Showdialoge();
    }

    /**
     * Must run before AddListener and setVolumeControls, which dereference the views looked up
     * here.
     */
    public void init() {
        tv_title = findViewById(R.id.tv_title);
        // Selecting the title TextView lets a marquee-style layout scroll long stream titles.
        tv_title.setSelected(true);
        iv_playpause = findViewById(R.id.iv_playpause);


        iv_station = findViewById(R.id.iv_songimage);
        iv_recordlist = findViewById(R.id.iv_record_list);
        relative_chronometer = findViewById(R.id.relative_chronometer);
        relative_duration = findViewById(R.id.relative_duration);
        linearLayout = findViewById(R.id.linear);
        iv_share = findViewById(R.id.iv_share);
        iv_sleep = findViewById(R.id.iv_sleep);
        iv_television = findViewById(R.id.iv_television);
        tvBufferStatus = findViewById(R.id.txtStreamStatus);
        iv_record = findViewById(R.id.iv_record);
        chronometer = findViewById(R.id.chronometer);
        iv_background = findViewById(R.id.iv_background);
        btnForward = findViewById(R.id.btnForward);
        btnBackward = findViewById(R.id.btnBackward);
        seekBar = findViewById(R.id.seekbar);
        // The seek bar shows volume: setVolumeControls sets its range to the music stream's
        // maximum.
        seekBar.setOnSeekBarChangeListener(this);

        seekBar.setVisibility(View.VISIBLE);
        btnForward.setVisibility(View.GONE);
        btnBackward.setVisibility(View.GONE);
        fab = findViewById(R.id.fab);
        fabclose = findViewById(R.id.fab7);
        fab_youtube = findViewById(R.id.youtube);
        fab_web = findViewById(R.id.web);
        fab_whatsapp = findViewById(R.id.whatsapp);
    }

    /**
     * Exit dialog that can't be dismissed by touching outside. "minimize" sends the user to the
     * home screen and leaves playback running. "yes" cancels notification 1 and kills the whole
     * process. "no" only closes the dialog.
     */
    public void Showdialoge() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog);
        TextView tv_yes = dialog.findViewById(R.id.tv_yes);
        TextView tv_no = dialog.findViewById(R.id.tv_no);
        TextView minimize = dialog.findViewById(R.id.minimize);
        dialog.show();
        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launching the home category with NEW_TASK backgrounds the app without destroying
                // this activity, so onDestroy does not stop the service.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HomeActivityNew.this.startActivity(i);
                dialog.dismiss();
            }
        });
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearNotification();
                // Killing the process skips onDestroy, so the BASS cleanup and receiver
                // unregistration there do not run on this path.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);


            }
        });

        tv_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

    }

    private void AddListener() {
        iv_playpause.setOnClickListener(this);
        iv_share.setOnClickListener(this);
        iv_sleep.setOnClickListener(this);
        iv_television.setOnClickListener(this);
        iv_record.setOnClickListener(this);
        iv_recordlist.setOnClickListener(this);
        fab.setOnClickListener(this);
        fabclose.setOnClickListener(this);
        fab_youtube.setOnClickListener(this);
        fab_web.setOnClickListener(this);
        fab_whatsapp.setOnClickListener(this);
    }

    /**
     * Cancels only notification id 1 of this app; other ids are untouched.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Binds the seek bar directly to the music stream volume, so the bar's progress is the volume
     * index. With a stream maximum of 15, dragging to 7 sets index 7. Flag 0 changes the volume
     * without showing the system volume panel.
     */
    private void setVolumeControls() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max_vol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur_vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBar.setMax(max_vol);
        seekBar.setProgress(cur_vol);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Buttons whose ids have no case here do nothing on click.
        switch (v.getId()) {
            case R.id.fab7:
                Showdialoge();
                break;
            case R.id.iv_playpause:
                // Tag "play" means the next tap starts playback: it sends 24 and flips the tag to
                // "pause". The else branch does the reverse with 25.
                if (iv_playpause.getTag().toString().equalsIgnoreCase("play")) {
                    if (!isRec) {
                        if (url.startsWith("http://")) {
                            intentForService.putExtra("activityMessage", 24);
                            sendBroadcast(intentForService);
                            iv_playpause.setTag("pause");
                            TAG = "pause";
                            iv_playpause.setSelected(true);
                        } else {
                            startMusicPlayer();
                            intentForService.putExtra("activityMessage", 24);
                            sendBroadcast(intentForService);
                            iv_playpause.setTag("pause");
                            TAG = "pause";
                            iv_playpause.setSelected(true);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Please stop recording first", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Re-runs SetList before pausing: this resets the tags through StartService
                    // and may send 21 or 23 through onBassServiceConnected, before 25 goes out.
                    SetList(Constant.Song_Url);
                    if (url.startsWith("http://")) {
                        intentForService.putExtra("activityMessage", 25);
                        sendBroadcast(intentForService);
                        iv_playpause.setSelected(false);
                        iv_playpause.setTag("play");
                        TAG = "play";
                    } else {
                        startMusicPlayer();
                        intentForService.putExtra("activityMessage", 25);
                        sendBroadcast(intentForService);
                        iv_playpause.setSelected(false);
                        iv_playpause.setTag("play");
                        TAG = "play";
                    }
                }
                break;
            case R.id.iv_share:
                String appname = getResources().getString(R.string.app_name);
                // Builds a Spanish share text from the current Constant.ALBUM and a store link
                // made from this package name, and offers it through the system chooser.
                String subject = " Estoy escuchando a " + Constant.ALBUM + " en " + appname;
                String body = ".T\u00fa tambi\u00e9n puedes escuchar usando esta aplicaci\u00f3n: " + "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, subject + body);
                startActivity(Intent.createChooser(share, "Compartir Via"));
                break;
            case R.id.iv_sleep:
                startActivity(new Intent(this, TimerActivity.class));
                break;
            case R.id.fab:
                // The floating buttons open WebviewActivity with a URL from Constant in the "Url"
                // extra; the last one opens a view intent built from Constant.Whatsapp_number.
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("Url", Constant.Facebook_URL);
                startActivity(intent);

                break;
            case R.id.web:
                Intent intent1 = new Intent(this, WebviewActivity.class);
                intent1.putExtra("Url", Constant.Web_URL);
                startActivity(intent1);

                break;
            case R.id.youtube:
                Intent intent2 = new Intent(this, WebviewActivity.class);
                intent2.putExtra("Url", Constant.Youtube_URL);
                startActivity(intent2);

                break;
            case R.id.whatsapp:
                Intent intentf = new Intent();
                intentf.setAction(Intent.ACTION_VIEW);
                intentf.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + Constant.Whatsapp_number));
                startActivity(intentf);
                break;
            case R.id.iv_television:
                // When playback is idle it first starts audio exactly as the play tap does, with
                // the same recording check, then opens the video player whether or not audio
                // started.
                if (iv_playpause.getTag().toString().equalsIgnoreCase("play")) {
                    if (!isRec) {
                        if (url.startsWith("http://")) {
                            intentForService.putExtra("activityMessage", 24);
                            sendBroadcast(intentForService);
                            iv_playpause.setTag("pause");
                            TAG = "pause";
                            iv_playpause.setSelected(true);
                        } else {
                            startMusicPlayer();
                            intentForService.putExtra("activityMessage", 24);
                            sendBroadcast(intentForService);
                            iv_playpause.setTag("pause");
                            TAG = "pause";
                            iv_playpause.setSelected(true);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please stop recording first", Toast.LENGTH_SHORT).show();
                    }
                }
                Intent vodintent = new Intent(HomeActivityNew.this, PlayerActivity_test.class);
                vodintent.setData(Uri.parse(STREAM_VIDEO_URL))
                        .putExtra("extension", "")
                        .putExtra("ad_tag_uri", "")
                        .setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(vodintent);
                break;
            case R.id.iv_record:
                // The Rec_Status string resource is a second switch: "false" blocks recording even
                // when the button is visible.
                if (getResources().getString(R.string.Rec_Status).equalsIgnoreCase("false")) {
                    Toast.makeText(this, "Recording Not Available in Current Version", Toast.LENGTH_LONG).show();
                } else {
                    // "start_rec" begins a recording: the red icon, the chronometer restarted from
                    // now, and the tag flipped to "stop_rec".
                    if (iv_record.getTag().toString().equalsIgnoreCase("start_rec")) {
                        iv_record.setSelected(false);
                        iv_record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_microphone_red, 0, 0, 0);
                        chronometer.setVisibility(View.VISIBLE);
                        chronometer.setBase(SystemClock.elapsedRealtime());
                        chronometer.start();
                        iv_record.setTag("stop_rec");
                        isRec = true;
                    } else {
                        iv_record.setSelected(true);
                        isRec = false;
                        chronometer.setVisibility(View.GONE);
                        // Stopping opens the name prompt, which is asynchronous; the stop command
                        // 22 below is sent before the user answers, so the temporary file is
                        // renamed after the service has been told to stop.
                        setAudioName();
                        iv_record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_microphone_black, 0, 0, 0);
                        chronometer.setVisibility(View.VISIBLE);
                        chronometer.stop();
                        iv_record.setTag("start_rec");
                    }
                    // Both branches end by sending command 22, with the new isRec value in
                    // "recStatus".
                    intentForService.putExtra("activityMessage", 22);
                    intentForService.putExtra("recStatus", isRec);
                    sendBroadcast(intentForService);
                }
                break;
            case R.id.iv_record_list:

                startActivity(new Intent(this, Fragment_Recording.class));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Tag "pause" means playback was last started from this screen, so the BASS library is
        // freed and the service stopped. With tag "play" the service keeps running after the
        // activity dies.
        if (iv_playpause.getTag().toString().equalsIgnoreCase("pause")) {
            BASS.BASS_Free();
            stopService(new Intent(getApplicationContext(), BassService.class));
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshBroadCast);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSTimeBroadcast);
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps each service status code to UI changes. 12 and 14 set the play button's selected state
     * from "message". 9 hides the buffer text and enables recording. 1 and 4 show "message". 2
     * reports the station offline. 3 handles a new stream title. 16 finishes the screen.
     */
    public class RefreshDataBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0, which matches no case and is ignored.
            int who_sendto_activity = intent.getIntExtra("serviceMessage", 0);
            switch (who_sendto_activity) {
                case 12:
                    // Selected means playing: the message "play" clears the selection, and any
                    // other message sets it.
                    if (intent.getExtras().getString("message").equalsIgnoreCase("play")) {
                        iv_playpause.setSelected(false);
                    } else {
                        iv_playpause.setSelected(true);
                    }
                    break;
                case 20:
                    Logger.error("Songs Playing...");
                    break;
                case 9:
                    tvBufferStatus.setVisibility(View.GONE);
                    iv_record.setEnabled(true);
                    iv_playpause.setSelected(false);
                    break;
                case 5:
                    iv_playpause.setSelected(false);
                    break;
                case 1:
                    tvBufferStatus.setText(intent.getExtras().getString("message"));
                    break;
                case 2:

                    tvBufferStatus.setText("Not Playing");
                    // Error marshals to the UI thread and shows at most one dialog at a time.
                    Error("Station Offline");
                    break;
                case 4:
                    tvBufferStatus.setText(intent.getExtras().getString("message"));
                    tv_title.setText(intent.getExtras().getString("message"));
                    break;
                case 3:
                    tv_title.setText(intent.getExtras().getString("message"));
                    String s = intent.getExtras().getString("message");
                    String artist = "", album = "";
                    // A title with a hyphen is split around the first hyphen. "Foo - Bar" has the
                    // hyphen at 4, so the artist is substring(0, 3) = "Foo" and the album is "
                    // Bar", keeping its leading space.
                    if (s.contains("-")) {
                        try {
                            // The -1 drops the space before the hyphen. A title that starts with
                            // "-" gives substring(0, -1), which throws; the catch leaves artist
                            // and album empty.
                            artist = s.substring(0, s.indexOf("-") - 1);
                            album = s.substring(s.indexOf("-") + 1, s.length());
                        } catch (StringIndexOutOfBoundsException e) {
                            Log.d("title", s);
                            Log.d("artist", artist);
                        }
                        Log.d("title", s);
                        Log.d("artist", artist);
                        // Stored in the shared Constant fields before command 20, so the service
                        // can read the new artist and album when it handles that command.
                        Constant.ARTIST = artist;
                        Constant.ALBUM = album;
                        intentForService.putExtra("activityMessage", 20);
                        sendBroadcast(intentForService);
                        Log.d("album", album);
                        try {
                            AlbumArtParsing(artist, album);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a hyphen the whole title becomes the album and the artist is set
                        // to "NA"; no image lookup is made.
                        Constant.ARTIST = "NA";
                        Constant.ALBUM = s;
                        intentForService.putExtra("activityMessage", 20);
                        sendBroadcast(intentForService);
                    }

                    break;
                case 16:
                    Log.d("finish", "yeh yeh yeh !!");
                    finish();
                    break;

                case 14:
                    // With "prev", the button is deselected only when position is non-zero; any
                    // other message selects it.
                    if (intent.getExtras().getString("message").equalsIgnoreCase("prev")) {
                        Log.d("index", position + "");
                        if (position != 0) {
                            iv_playpause.setSelected(false);
                        }
                    } else {
                        iv_playpause.setSelected(true);
                    }
                    break;
            }
        }
    }

    /**
     * Shows es in a dialog with an OK button. RunnableParam carries the text into the Runnable, so
     * the dialog can be built on the UI thread whatever thread calls this.
     */
    void Error(String es) {
        runOnUiThread(new RunnableParam<String>(es) {
            @Override
            public void run() {
                if (!isErrorDialogShow) {
                    // The flag is set before show() and cleared only by the cancel listener.
                    isErrorDialogShow = true;
                    new AlertDialog.Builder(HomeActivityNew.this)
                            .setMessage(param)
                            .setPositiveButton("OK", null)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    isErrorDialogShow = false;
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Decides between resuming and restarting the stream. If the saved last URL equals url and the
     * BASS channel reports 1 (playing), it hides the buffer text, sends 23 and shows the idle
     * button. Otherwise, or when the URL changed, it saves the new URL if needed and sends 21.
     */
    private void onBassServiceConnected() {
        if (MyPreference.getInstance(getApplicationContext()).getLastAlbumURL().equalsIgnoreCase(url)) {
            Logger.error("Enter in the first condition");
            // BassService.chan is the static channel handle owned by the service; 1 is the value
            // BASS_ChannelIsActive returns while a channel is playing.
            if (1 == BASS.BASS_ChannelIsActive(BassService.chan)) {
                Logger.error("Enter in the first condition  MusicService.isMediaPlayerRunning()==1");
                tvBufferStatus.setVisibility(View.GONE);
                intentForService.putExtra("activityMessage", 23);
                sendBroadcast(intentForService);
                iv_playpause.setSelected(false);
            } else {
                startMusicPlayer();
            }
        } else {
            Logger.error("Enter in the else condition");
            MyPreference.getInstance(getApplicationContext()).setLastAlbumURL(url);
            startMusicPlayer();
        }


    }

    /**
     * Sends command 21 to the service; this is the only place that command is set.
     */
    private void startMusicPlayer() {
        Log.e("player", "inside player");
        intentForService.putExtra("activityMessage", 21);
        sendBroadcast(intentForService);
        Logger.error("Play Stream");
    }

    /**
     * Prompts for a name and, on save, renames temp_radio plus BassService.fileformat in the
     * download directory to the typed name plus the same extension. With ".mp3" and input "show1",
     * temp_radio.mp3 becomes show1.mp3. An empty name yields a file named only ".mp3". Cancel
     * deletes the temporary file.
     */
    private void setAudioName() {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);

        alert.setTitle("Guardar Grabacion");
        alert.setMessage("Ingrese el nombre de la grabaci\u00f3n");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                String inpath;
                String outpath;

                File dir = new File(Constant.DOWNLOAD_PATH);
                // The extension is read from the static BassService.fileformat when the button is
                // pressed, so both names share the service's current format.
                outpath = "temp_radio" + BassService.fileformat;
                inpath = value + BassService.fileformat;
                File temp = new File(dir, outpath);
                File permanent = new File(dir, inpath);
                if (temp.exists()) {
                    // fileformat is reset to ".mp3" only when the temporary file existed. The
                    // return value of renameTo is not checked, so a failed rename is silent.
                    temp.renameTo(permanent);
                    BassService.fileformat = ".mp3";
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Builds the same temporary path as the save branch, so cancelling discards
                // exactly the file the service wrote.
                String outpath = Constant.DOWNLOAD_PATH + "/temp_radio" + BassService.fileformat;
                if (new File(outpath).isFile()) {
                    new File(outpath).delete();
                }

            }
        });
        alert.show();
    }

    /**
     * Ensures the service, normalises the URL, shows the placeholder art (sharp in the station
     * view, blurred in the background), then resumes or restarts playback through
     * onBassServiceConnected.
     */
    public void SetList(String url1) {
        StartService();
        // replace removes every occurrence of "url=", not only a prefix.
        url = url1.replace("url=", "");
        Log.e("url==", url);
        Glide.with(this).load(R.drawable.app_icon_grey).placeholder(R.drawable.app_icon_grey).into(iv_station);
        Glide.with(this).load(R.drawable.app_icon_grey).placeholder(R.drawable.app_icon_grey).bitmapTransform(new BlurTransformation(this)).into(iv_background);
        onBassServiceConnected();
    }

    /**
     * Looks up the artist with the artist.getinfo method of the service at Constant.LAST_FM_URL. A
     * non-empty image URL is stored in Constant.IMAGE and announced to the service as command 20.
     */
    private void AlbumArtParsing(String arti, String albname) throws UnsupportedEncodingException {

        String artist_new = arti.trim();

        // Encodes the trimmed artist for the query string, so "Foo Bar" becomes "Foo+Bar" and
        // reserved characters are percent-escaped.
        String artistnewURL = URLEncoder.encode(artist_new, "UTF-8");

        String apiUrl = Constant.LAST_FM_URL + "?method=artist.getinfo&api_key=" + Constant.LAST_FM_KEY_NEW + "&artist=" + artistnewURL + "&format=json";
        System.out.println("---apiUrl----" + apiUrl);
        Log.d("apiUrl", apiUrl);
        AsyncHttpClient client = new AsyncHttpClient();

        // The request is asynchronous, so the handler may run after the activity has gone;
        // onFailure ignores errors, leaving the current art.
        client.post(apiUrl, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                System.out.println("----response album art----" + responseString);

                try {

                    // The nested values are read as strings and parsed again, so an "artist" or
                    // "image" that isn't an object or array throws JSONException.
                    String object = new JSONObject(responseString).getString("artist");
                    String images = new JSONObject(object).getString("image");

                    // Takes the "#text" of the fourth image entry; an array with fewer than four
                    // entries throws JSONException and lands in the catch.
                    String image_url = new JSONArray(images).getJSONObject(3).getString("#text");
                    if (!image_url.isEmpty()) {

                        Constant.IMAGE = image_url;
                        intentForService.putExtra("activityMessage", 20);
                        sendBroadcast(intentForService);

                    } else {
                        System.out.println("----arr_images inside---" + image_url);

                    }
                } catch (JSONException e) {
                    // isDestroyed guards the Glide load, because the response can arrive after the
                    // activity is destroyed.
                    if (!isDestroyed())
                        Glide.with(HomeActivityNew.this).load(R.drawable.app_icon_grey).placeholder(R.drawable.app_icon_grey).bitmapTransform(new BlurTransformation(HomeActivityNew.this)).into(iv_background);
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Formats milliseconds as mm:ss by taking whole minutes, then seconds minus those minutes.
     * 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02:05". Minutes aren't capped
     * at 59, so 3600000 ms shows "60:00".
     */
    public void SetTotalDuration(long duration) {

        tv_finish_time.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));

    }

    /**
     * Same mm:ss conversion as SetTotalDuration, written to the start-time view.
     */
    public void SetCurrentDuration(long duration) {
        tv_start_time.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (String.valueOf(current_duration).equals(String.valueOf(total_duration))) {
                        startMusicPlayer();
                        intentForService.putExtra("activityMessage", 24);
                        sendBroadcast(intentForService);
                        iv_playpause.setTag("pause");
                        TAG = "pause";
                        iv_playpause.setSelected(true);

                    }
                    isAudioPlayService();
                }
            });
        }
    }


    /**
     * Registered for "sleeper_time_broadcast"; any such broadcast closes the screen, whatever its
     * extras.
     */
    private class SleeperTimeBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("broadcast", "ooooo");
            finish();
        }
    }

    /**
     * Keeps the seek bar in step with the music stream volume when a "vol_changed" local broadcast
     * arrives. Setting the progress fires the seek bar listener, which writes the same value back.
     */
    private class VolumeChangedBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("vol_changed")) {
                // Fetches the AudioManager if setVolumeControls hasn't run yet, so an early
                // broadcast doesn't dereference null.
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int cur_vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar.setProgress(cur_vol);
            }
        }
    }

    /**
     * Runnable that carries one value of type T into run(). The base run() does nothing, so
     * callers subclass it anonymously and read param, as Error does.
     */
    static class RunnableParam<T> implements Runnable {
        T param;

        RunnableParam(T p) {
            param = p;
        }

        public void run() {
        }
    }

}
