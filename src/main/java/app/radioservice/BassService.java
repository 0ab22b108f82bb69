/*
 * Plays internet radio streams and local audio files through the BASS native library, and hands
 * HLS (.m3u8) URLs to Android's MediaPlayer instead. It reports status to the UI through local
 * broadcasts on one shared "senddata" Intent. A caller binds, then calls playNextSong, which
 * starts an OpenURL worker thread; that thread opens the stream and schedules two runnables:
 * timer, which polls buffering every 50 ms until playback can start, and timer_duration, which
 * reports position once a second. Control arrives as broadcasts handled by RequestDataBroadCast
 * and keyed by an integer activityMessage code, including taps on the foreground notification
 * built by CreateNotification. The static chan, mediaPlayer and isMusicPlaying fields hold the
 * playback state that all these paths share.
 */
package app.radioservice;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import app.constant.Constant;
import app.preference.MyPreference;
import app.util.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.NotificationTarget;
import com.sekhontech.singledemo.R;
import com.zalnorix.HomeActivityNew;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class BassService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Request counter: each OpenURL run takes the next value under lock, and both finished opens
     * and download callbacks compare their own number against it, so only the newest request can
     * become the current stream.
     */
    int req;
    /**
     * Extension of the temporary recording file; the timer switches it to .aac for one channel
     * type, and onDestroy and the stop command reset it to .mp3.
     */
    public static String fileformat = ".mp3";
    private final IBinder mBinder = new BassServiceBinder();
    Runnable timer;
    Runnable timer_duration;
    public static boolean isMusicPlaying;
    /**
     * Non-null only while an HLS URL is playing; the pause, play and close commands test it to
     * choose between MediaPlayer and BASS.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Handle of the current BASS stream, 0 when opening failed; OpenURL writes it only inside
     * lock, and every playback and position method reads it.
     */
    public static int chan;
    Handler handler = new Handler();
    Handler handler_duration = new Handler();
    /**
     * Guards req and the hand-over of a newly opened stream to chan when OpenURL threads run at
     * the same time.
     */
    Object lock = new Object();
    /**
     * Created in onStartCommand and reused for every status broadcast, so an extra set for one
     * message, such as message_total, stays on it for later ones.
     */
    private Intent serviceIntent;
    private AudioManager mAudioManager;
    private boolean isRec;
    /**
     * Append-mode channel on the recording file; StatusProc opens it lazily while recording and
     * closes it on the first download callback after recording is turned off.
     */
    private FileChannel Channel;
    private File file;
    private static final String TAG = "Main";
    private PendingIntent pendIntent;
    private MyPreference myPreference;
    private RequestDataBroadCast requestBroadCast;
    RemoteViews remoteViews;
    NotificationCompat.Builder builder;
    NotificationManager notificationmanager;
    NotificationTarget notificationTarget;
    Notification foregroundNote;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Android's focus-loss codes are zero or negative and its gain codes are positive, so any
        // loss pauses BASS output, and a regain restarts it only if playback was running.
        if (focusChange <= 0) {
            BASS.BASS_Pause();
        } else
        if(isMusicPlaying)  {
            BASS.BASS_Start();
        }
    }

    public void Pause() {
    }

    /**
     * The timer registers this for metadata and OGG-change syncs, so each new song title is
     * re-read and broadcast.
     */
    BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            BassService.this.DoMeta();
        }
    };

    /**
     * Fires when the current stream ends and tells the UI, through serviceMessage 1, that nothing
     * is playing.
     */
    BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Logger.error("End Data");
            serviceIntent.putExtra("serviceMessage", 1);
            serviceIntent.putExtra("message", "Not Playing...");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
        }
    };
    private String fileToPlay = "";
    /**
     * Selects the timer path: true for network streams, which wait on buffering and read station
     * tags, and false for local files, which start at once.
     */
    private boolean isFileFromUrl = true;


    public class BassServiceBinder extends Binder {
        public BassService getService() {
            return BassService.this;
        }
    }

    /**
     * Receives the raw bytes BASS downloads for a URL stream. user carries the request number that
     * OpenURL passed in, so data from a superseded request fails the req check and is ignored.
     */
    BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {

        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            // With the status flag set, a call with length 0 carries the server's header text
            // rather than audio. That text is decoded as ISO-8859-1 and split on NULs, and a
            // decoding failure returns before the recording step.
            if (buffer != null && length == 0 && (Integer) user == req) {

                try {
                    CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
                    ByteBuffer BB = ByteBuffer.allocate(buffer.limit());
                    BB.put(buffer);
                    BB.position(0);
                    String[] c = decoder.decode(BB).toString().split("\0");
                } catch (Exception e) {
                    return;
                }
                long p = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);
                long t = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);
                long m = p * 100 / t;
            }

            if (buffer != null && ((Integer) user == req)) {
                // While recording is on, each audio block is written to temp_radio in the download
                // folder. The file name takes the extension current when the channel is opened,
                // and later blocks go through that same open channel.
                if (isRec) {
                    file = new File(Constant.DOWNLOAD_PATH + "/temp_radio" + fileformat);
                    try {
                        if (Channel == null || !Channel.isOpen()) {
                            // Opened with append set to true, so restarting a recording adds to an
                            // existing temp file rather than replacing it.
                            FileOutputStream out = new FileOutputStream(file, true);
                            Channel = out.getChannel();
                        }
                        Channel.write(buffer);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Recording is off, so the file channel is released and the next recording
                    // reopens it.
                    try {
                        if (Channel != null)
                            Channel.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Worker that replaces the current stream with one for url; it makes blocking network and
     * prepare calls, so playNextSong runs it on its own thread.
     */
    public class OpenURL implements Runnable {
        String url;

        public OpenURL(String url) {
            this.url = url;
        }

        public void run() {
            int r;
            synchronized (lock) { // make sure only 1 thread at a time can do the following
                r = ++req; // increment the request counter for this request
            }
            BASS.BASS_StreamFree(chan); // close old stream
            if (mediaPlayer != null) { // and the old HLS player
                mediaPlayer.release();
                mediaPlayer = null;
            }

            serviceIntent.putExtra("serviceMessage", 1);
            serviceIntent.putExtra("message", "Connecting...");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);

            int c = 0;

            // Only the http: and https: prefixes count as network sources; any other string is
            // opened as a local file path.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // HLS playlists go to MediaPlayer, whose prepare() blocks this thread until the
                // stream is ready; an IOException leaves the player created but not started.
                if (url.endsWith(".m3u8")) {
                    isFileFromUrl = true;

                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // The request number r is passed as the callback user value, so StatusProc can
                    // match its data to this request.
                    isFileFromUrl = true;
                    // open URL
                    c = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, r);
                }
            } else {
                // A local file is read directly by BASS, with no download callback and no
                // buffering stage.
                isFileFromUrl = false;
                // open file
                c = BASS.BASS_StreamCreateFile(url, 0, 0, 0);
            }

            // The HLS path never creates a BASS stream, so the hand-over, the error report and the
            // timers below apply only to BASS streams.
            if (!url.endsWith(".m3u8")) {
                // Example: with req at 4, two quick calls take r = 5 and r = 6; if the r = 5 open
                // finishes last, it sees req = 6, frees its own stream and leaves chan to the
                // newer one.
                synchronized (lock) { // make sure only 1 thread at a time can do the following
                    if (r != req) { // there is a newer request, discard this stream

                        if (c != 0)
                            BASS.BASS_StreamFree(c);
                        return;
                    }
                    chan = c; // this is now the current stream
                }

                // A zero handle means BASS could not open the source; serviceMessage 2 tells the
                // UI, and no timers are started.
                if (chan == 0) {
                    serviceIntent.putExtra("serviceMessage", 2);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                }else{
                    Log.e("OpenURL:>","OpenURL:->Play Song");
                    // The first buffering check runs after 50 ms, and the first position report
                    // runs after one second.
                    handler.postDelayed(timer, 50);
                    handler_duration.postDelayed(timer_duration, 1000);
                }
            }

        }
    }

    /**
     * Reads the current title from the stream's tags and stores it in Constant.ALBUM and
     * Constant.ARTIST for the notification, then broadcasts it with serviceMessage 3. ICY metadata
     * is tried first, and OGG comments only when there is none.
     */
    void DoMeta() {

        String meta = (String) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_META);
        if (meta != null) { // got Shoutcast metadata
            int a = meta.indexOf("StreamTitle='");
            if (a >= 0) { // found the title
                // 13 is the length of StreamTitle=' so a now points at the title's first
                // character. For StreamTitle='Abc';StreamUrl=''; the substring runs from index 13
                // up to the closing '; and yields Abc.
                a += 13;
                meta = meta.substring(a, meta.indexOf("';", a));
                serviceIntent.putExtra("serviceMessage", 3);
                serviceIntent.putExtra("message", meta);
                // NA marks a missing artist; updateNotification checks for it and then shows the
                // title alone.
                Constant.ARTIST = "NA";
                Constant.ALBUM = meta;
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
            }
        } else {
            String[] ogg = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);
            if (ogg != null) { // got Icecast/OGG tags
                String artist = null, title = null;

                for (String k : ogg) {

                    // Keys are matched ignoring case, so ARTIST=X and artist=X both yield X; if a
                    // key repeats, the last one wins.
                    if (k.regionMatches(true, 0, "artist=", 0, 7))
                        artist = k.substring(7);
                    else if (k.regionMatches(true, 0, "title=", 0, 6))
                        title = k.substring(6);
                }
                // Nothing is broadcast without a title, and an artist alone is dropped.
                if (title != null) {
                    if (artist != null) {
                        serviceIntent.putExtra("serviceMessage", 3);
                        serviceIntent.putExtra("message", title + " - " + artist);
                        Constant.ALBUM = title;
                        Constant.ARTIST = artist;
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                    } else {
                        serviceIntent.putExtra("serviceMessage", 3);
                        serviceIntent.putExtra("message", title);
                        Constant.ALBUM = title;
                        Constant.ARTIST = "NA";
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error("Service Created.....");

        // Initialize audio
        if (!BASS.BASS_Init(-1, 44100, 0))
            return;

        // Reached only if BASS_Init on the default device at 44100 Hz succeeded; on failure
        // onCreate returns early and leaves focus, receivers, plugin, config and both runnables
        // unset.
        mAudioManager = (AudioManager) this.getSystemService(Service.AUDIO_SERVICE);

        // Requests lasting music focus, so onAudioFocusChange receives loss and regain events.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

        myPreference = MyPreference.getInstance(getApplicationContext());

        requestBroadCast = new RequestDataBroadCast();
        //Register Broadcast Receiving for 'go to next/previous' and play/pause/start
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data"));
        // One receiver serves all four system broadcast actions: the close action is told apart by
        // its name, and the others by their activityMessage code.
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data1"));
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data_N"));
        registerReceiver(requestBroadCast, new IntentFilter("send_to_service_data_P"));
        // Sleep-timer events come through the in-app LocalBroadcastManager rather than through
        // system broadcasts.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(requestBroadCast, new IntentFilter("sleeper_time_broadcast"));

        // load the AAC plugin
        int n = BASS.BASS_PluginLoad("libbass_aac.so", 0);
        Log.e(TAG, "Logger Value  l;;l;l;  " + n);

        // enable playlist processing
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);

        // minimize automatic pre-buffering, so we can do it (and display it) instead
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0);

        // Runs on the main handler. For network streams it re-posts itself every 50 ms until
        // buffering passes 75 percent, then reads station tags, sets syncs and starts playback.
        timer = new Runnable() {
            @Override
            public void run() {
                if (isFileFromUrl) {
                    Log.e("Calling", "Runnable:---");
                    long p = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER);
                    long t = BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END);
                    // Buffered bytes as a percentage of the download end: 31000 of 40000 gives 77,
                    // which starts playback, while 30000 gives 75, which keeps buffering.
                    long m = p * 100;
                    m = m / t;

                    Log.d("position--", "" + BASS.BASS_StreamGetFilePosition(chan, 0));
                    final BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
                    BASS.BASS_ChannelGetInfo(chan, info);
                    // The recording extension follows the channel's type; this one value switches
                    // it to .aac, and any other type is only logged.
                    if (info.ctype == 68352) {
                        fileformat = ".aac";
                    } else
                        Logger.error("  Type" + info.ctype);


                    // Buffering continues while the fill is 75 percent or less and the connection
                    // is still open; once the server disconnects, whatever is buffered plays.
                    if (m <= 75 && BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED) != 0) {
                        // Not buffered enough yet
                        serviceIntent.putExtra("serviceMessage", 4);
                        serviceIntent.putExtra("message", String.format("buffering... %d%%", m));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                        handler.postDelayed(this, 50);


                    } else { // buffered enough or at end of stream
                        {
                            // get the broadcast name
                            String[] c = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_ICY);
                            if (c == null) {
                                c = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_HTTP); // no ICY tags, try HTTP
                            }
                            if (c != null) {
                                for (String k : c) {
                                    // icy-name: is 9 characters long, so the rest of the line is
                                    // the station name, sent with serviceMessage 4 like the
                                    // buffering text.
                                    if (k.regionMatches(true, 0, "icy-name:", 0, 9)) {
                                        serviceIntent.putExtra("serviceMessage", 4);
                                        serviceIntent.putExtra("message", k.substring(9));
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                                    }
                                }
                            }
                            // get the stream meta data
                            DoMeta();
                            // set the sync to get subsequent metadata
                            BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0, MetaSync, 0);
                            BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0);
                            // set the sync to detect the stream ending
                            BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0);
                            // restart false makes BASS continue from the channel's current
                            // position.
                            BASS.BASS_ChannelPlay(chan, false);
                        }
                    }

                } else {
                    // Local files need no buffering wait, so only the end sync is set before
                    // playing.
                    BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0);
                    BASS.BASS_ChannelPlay(chan, false);
                }
            }
        };

        // Reports position and total length in whole seconds every second, and stops re-posting
        // once chan is 0.
        timer_duration = new Runnable() {
            @Override
            public void run() {
                if (chan != 0) {
                    serviceIntent.putExtra("serviceMessage", 15);
                    serviceIntent.putExtra("message", getCurrentPosition() + "");
                    serviceIntent.putExtra("message_total", "" + getTotalTime());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                    handler_duration.postDelayed(this, 1000);
                }
            }
        };


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The broadcast Intent exists only from the first start command onward, so the service
        // must be started, not just bound, before any status broadcast.
        serviceIntent = new Intent("senddata");
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Frees the current stream, opens audioUrl on a new OpenURL thread, resumes BASS output in
     * case it was paused, and rebuilds the foreground notification. The open finishes
     * asynchronously, so chan changes after this method returns.
     */
    public void playNextSong(String audioUrl){
        BASS.BASS_StreamFree(chan);
        new Thread(new BassService.OpenURL(audioUrl)).start();
        BASS.BASS_Start();
        isMusicPlaying = true;
        CreateNotification();
    }

    @Override
    public void onDestroy() {
        Logger.error("Service Destory.....");
        // Static state is reset here because it outlives this service instance.
        isMusicPlaying = false;
        fileformat = ".mp3";
        serviceIntent.putExtra("serviceMessage", 16);
        // close output
        BASS.BASS_Free();
        if (notificationmanager != null) {
            notificationmanager.cancel(1);
        }
        stopForeground(true);

        try {
            // Unregistering throws if the receiver was never registered, as after an early return
            // from onCreate, so the exception is ignored.
            unregisterReceiver(requestBroadCast);
        } catch (Exception e) {
        }
        if (handler_duration != null)
            handler_duration.removeCallbacks(timer_duration);

        super.onDestroy();
    }

    /**
     * Turns recording on or off; StatusProc reads this flag on each downloaded block.
     */
    public void download(boolean b) {
        isRec = b;
    }

    public int getChannel(){ return chan; }

    public void setNotificationTitle(String title){ fileToPlay = title; }

    /**
     * call requesting data to service using broadcast receiver
     **/

    private class RequestDataBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {

            // Actions are compared ignoring case.
            if (intent.getAction().equalsIgnoreCase("sleeper_time_broadcast")) {
                // nothing to do for the sleep timer
            } else if (intent.getAction().equalsIgnoreCase("send_to_service_data1")) {
                // Notification close button: stops MediaPlayer if HLS is playing; otherwise frees
                // the BASS stream and removes the notification.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                } else {
                    BASS.BASS_StreamFree(chan);
                    BassService.this.stopForeground(true);
                }
            } else {
                // Commands from the app and from the notification carry an activityMessage code;
                // an absent extra reads as 0 and matches no case.
                int data = intent.getIntExtra("activityMessage", 0);
                Log.d("position", "" + data);
                switch (data) {
                    case 20: { // album art
                         updateNotification("albumart");
                    }
                    break;
                    // 21 replays the station stored in MyPreference and labels it with that
                    // station's stored title.
                    case 21: { // play the last selected station
                        Logger.error("Play Song..." + myPreference.getLastAlbumURL());
                        fileToPlay = myPreference.getLastAlbumURLTitle() + " - playing";
                        playNextSong(myPreference.getLastAlbumURL());
                    }
                    break;
                    case 22: { // recording status
                        // 22 sets recording on or off from the recStatus boolean extra.
                        isRec = intent.getExtras().getBoolean("recStatus");

                        break;
                    }
                    case 23: { // refresh metadata
                        DoMeta();
                        break;
                    }
                    case 24: { // pause
                        // Pause and play act on MediaPlayer when an HLS stream is active, and
                        // otherwise on the whole BASS output; either way they keep the
                        // notification button in step.
                        if(mediaPlayer != null) {
                            mediaPlayer.pause();
                            updateNotification("pause");
                            isMusicPlaying = false;
                        } else {
                            BASS.BASS_Pause();
                            updateNotification("pause");
                            isMusicPlaying = false;
                        }
                        break;
                    }

                    case 25: { // play
                        if(mediaPlayer != null) {
                            mediaPlayer.start();
                            updateNotification("play");
                            isMusicPlaying = true;
                        } else {
                            BASS.BASS_Start();
                            updateNotification("play");
                            isMusicPlaying = true;
                        }
                        break;
                    }

                    case 26: { // stop
                        // 26 removes the notification and resets the extension but leaves the
                        // stream itself untouched.
                        notificationmanager.cancel(1);
                        isMusicPlaying = false;
                        fileformat = ".mp3";
                        break;
                    }

                    // 27 and 28 re-post the current foreground notification unchanged.
                    case 27: {
                        BassService.this.startForeground(1, foregroundNote);
                        break;
                    }
                    case 28: {
                        BassService.this.startForeground(1, foregroundNote);
                        break;
                    }
                    // 29 comes from the notification's play/pause button. It flips the button
                    // icon, re-posts the notification, reports the new state with serviceMessage
                    // 12, and pauses or resumes BASS output.
                    case 29: { // play/pause toggle from the notification
                        if (isMusicPlaying) {
                            remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_play_button);
                            BassService.this.startForeground(1, foregroundNote);
                            isMusicPlaying = false;
                            serviceIntent.putExtra("serviceMessage", 12);
                            serviceIntent.putExtra("message", "pause");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                            BASS.BASS_Pause();
                        } else {
                            remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_pause_button);
                            BassService.this.startForeground(1, foregroundNote);
                            isMusicPlaying = true;
                            serviceIntent.putExtra("serviceMessage", 12);
                            serviceIntent.putExtra("message", "play");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                            BASS.BASS_Start();
                        }
                        break;
                    }
                    // 30 and 31 only relay next or previous to the UI, with codes 13 and 14, and
                    // resume output; choosing and opening the new station is left to whoever
                    // receives them.
                    case 30: { // next
                        remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_pause_button);
                        BassService.this.startForeground(1, foregroundNote);
                        isMusicPlaying = true;
                        serviceIntent.putExtra("serviceMessage", 13);
                        serviceIntent.putExtra("message", "next");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                        BASS.BASS_Start();
                        break;
                    }
                    case 31: { // previous
                        remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_pause_button);
                        BassService.this.startForeground(1, foregroundNote);
                        isMusicPlaying = true;
                        serviceIntent.putExtra("serviceMessage", 14);
                        serviceIntent.putExtra("message", "prev");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(serviceIntent);
                        BASS.BASS_Start();
                        break;
                    }
                    case 32: { // seek
                        // 32 seeks to the progress extra, which seekTo takes as seconds.
                        int pro = intent.getExtras().getInt("progress");
                        Log.d("progress--", "" + pro);
                        seekTo(pro);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Updates the notification for a play state or for new track data. remoteViews and
     * foregroundNote come from CreateNotification, and if it has not run yet, the resulting
     * NullPointerException is caught and logged.
     */
    void updateNotification(String playStatus) {
        try {
            // "pause" must match exactly, while "play" ignores case; any other value, such as
            // "albumart", reloads the artwork and the title.
            if(playStatus.equals("pause")) {
                remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_play_button);
                BassService.this.startForeground(1, foregroundNote);
                isMusicPlaying = false;
            } else if(playStatus.equalsIgnoreCase("play")){
                remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_pause_button);
                BassService.this.startForeground(1, foregroundNote);
                isMusicPlaying = true;
            } else {
                // Glide loads Constant.IMAGE as a bitmap into notificationTarget, which places it
                // in the station image view and re-posts notification 1.
                Glide.with(getApplicationContext())
                        .load(Constant.IMAGE)
                        .asBitmap()
                        .placeholder(R.drawable.app_icon_grey)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(notificationTarget);

                if (Constant.ARTIST.equalsIgnoreCase("NA"))
                    remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM);
                else
                    remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM + " - " + Constant.ARTIST);
                BassService.this.startForeground(1, foregroundNote);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the custom notification and puts the service in the foreground with id 1; it must run
     * before any command that edits remoteViews or re-posts foregroundNote.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void CreateNotification() {
        Context context = getApplicationContext();


        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.tv_title, Constant.ALBUM);
        remoteViews.setImageViewResource(R.id.btnPlayPause, R.drawable.noti_pause_button);

        notificationmanager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String Channel_id = "Notification";
        builder = new NotificationCompat.Builder(this,Channel_id);
        // Android 8 and later need a notification channel, created here with low importance and
        // vibration off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence adminChannelName = "Notifon";
            NotificationChannel adminChannel = new NotificationChannel(Channel_id,adminChannelName,NotificationManager.IMPORTANCE_LOW);
            adminChannel.enableLights(true);
            adminChannel.setLightColor(Color.RED);
            adminChannel.enableVibration(false);
            adminChannel.setShowBadge(false);

            notificationmanager.createNotificationChannel(adminChannel);
        }
        foregroundNote = builder.setSmallIcon(R.drawable.app_icon)
                .setTicker(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContent(remoteViews)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigPictureStyle())
                .build();

        Intent cntIntent = new Intent(context, HomeActivityNew.class);
        cntIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent =
                PendingIntent.getActivity(
                        context,
                        0, cntIntent,
                        0);

        foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;

        // Create OnClick Buttons

        Intent openPlayPause = new Intent("send_to_service_data");
        // Code 29 makes the receiver toggle between play and pause.
        openPlayPause.putExtra("activityMessage", 29); // play/pause toggle
        pendIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 1000, openPlayPause,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPlayPause,
                pendIntent);

        Intent openClose = new Intent("send_to_service_data1");
        // send_to_service_data1 is handled by its action alone, and the receiver does not read
        // this extra for it.
        openClose.putExtra("activityMessage",1);
        // Request code 1000 is shared with the play/pause intent, but their different actions keep
        // the two PendingIntents distinct.
        PendingIntent pend_close = PendingIntent.getBroadcast(
                getApplicationContext(), 1000, openClose,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnClose,
                pend_close);

        Intent stationFinder = new Intent(getApplicationContext(), HomeActivityNew.class);
        stationFinder.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent stationIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        1000, stationFinder,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_station,
                stationIntent);

        Intent expand = new Intent(getApplicationContext(), HomeActivityNew.class);
        expand.putExtra("comefrom", "music_player");
        expand.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent ExPendIntent =
                PendingIntent.getActivity(
                        getApplicationContext(),
                        1000, expand,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_station,
                ExPendIntent);

        foregroundNote.bigContentView = remoteViews;
        foregroundNote.contentIntent = contentIntent;

        // The target repaints iv_station in remoteViews and reissues notification id 1 whenever
        // the artwork arrives.
        notificationTarget = new NotificationTarget(context, remoteViews, R.id.iv_station,
                foregroundNote, 1);

        Log.d("image_url",Constant.IMAGE);

        // place the service in the foreground
        startForeground(1, foregroundNote);
    }

    /**
     * Converts chan's byte position to seconds, and the int cast drops the fraction, so 12.9
     * seconds reports as 12.
     */
    public int getCurrentPosition(){
        long pos = BASS.BASS_ChannelGetPosition(chan, 0);
        int d = (int) BASS.BASS_ChannelBytes2Seconds(chan, pos);

        return d;
    }

    /**
     * Applies the same conversion to the stream's full length in bytes.
     */
    public int getTotalTime(){
        long pos = BASS.BASS_ChannelGetLength(chan, 0);
        int d = (int) BASS.BASS_ChannelBytes2Seconds(chan, pos);
        return d;
    }

    public void seekTo(int progress){
        // Seconds become a byte offset for chan, and mode 0 sets the position in bytes.
        long pos = BASS.BASS_ChannelSeconds2Bytes(chan, progress);
        BASS.BASS_ChannelSetPosition(chan, pos, 0);
    }

    void setUpAsForeground(String text) {
    }

    class RunnableParam implements Runnable {
        RunnableParam(Object o) { param = o; }
        Object param;
        public void run() {}
    }
}
