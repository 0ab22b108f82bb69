package com.zalnorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import app.constant.Constant;
import app.radioservice.BassService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.LastFmServer;
import standin.StationServer;

/**
 * The host for the tests: the station and Last.fm stand-ins on 127.0.0.1, the service created
 * as Android creates it, and the "senddata" messages the service sends, as delivered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Sized as StationServer.METAINT (16000 bytes). At the station's 16000 bytes a second, one
     * pass over the file, and so one title, lasts one second.
     */
    protected byte[] audio = new byte[16000];
    protected LastFmServer lastFm;
    private final List<StationServer> stations = new CopyOnWriteArrayList<>();
    private ServiceController<BassService> service;

    @Before
    public void setUpHost() throws Exception {
        // Robolectric resets Android's state between tests, not the support library's LocalBroadcastManager
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance cleared, getInstance below builds a new one for this test's
        // application. The old one would still hold the receivers of earlier tests.
        instance.set(null, null);
        BassService.mediaPlayer = null; // nor the service's static player
        // A fixed seed gives the same audio bytes in every run.
        new Random(7).nextBytes(audio);
        // Downloads go under the temporary folder, which the rule deletes after each test.
        Constant.DOWNLOAD_PATH = new File(tmp.getRoot(), "Radio World").getPath();
        Constant.IMAGE = "";
        Constant.ALBUM = "";
        // Started before each test, so tearDownHost can close lastFm without a null check.
        startLastFm(Collections.emptyMap());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only message 15 carries message_total, which is recorded after a slash. A
                // missing serviceMessage extra is recorded as 0.
                String total = intent.getIntExtra("serviceMessage", 0) == 15 ? "/" + intent.getStringExtra("message_total") : "";
                messages.add(intent.getIntExtra("serviceMessage", 0) + ":" + intent.getStringExtra("message") + total);
            }
        }, new IntentFilter("senddata"));
    }

    @After
    public void tearDownHost() throws IOException {
        // Null when the test never started the service.
        if (service != null)
            service.destroy();
        for (StationServer station : stations)
            station.close();
        lastFm.close();
    }

    protected void startLastFm(Map<String, String> pictureOfArtist) throws IOException {
        // A test may restart the server with other pictures. Port 0 picks a port anew, so
        // LAST_FM_URL must be set again.
        if (lastFm != null)
            lastFm.close();
        lastFm = new LastFmServer(0, pictureOfArtist);
        Constant.LAST_FM_URL = lastFm.getUrl();
    }

    /**
     * A station on the stand-in, on the given port (0: any free one); its URL. Its audio is one
     * metadata interval long, so each title given stands for one interval, in turn: the service
     * sends all its messages through one Intent, and one of them may be overwritten by the next.
     */
    protected String startStation(int port, String name, String... titles) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), audio);
        StationServer station = new StationServer(port, file.getPath(), name, titles);
        stations.add(station);
        return "http://127.0.0.1:" + station.getPort() + "/stream";
    }

    /** A PNG picture of the given size; its path. */
    protected String picture(int width, int height) throws IOException {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The service's notification (id 1), inflated as the status bar shows it. */
    protected View notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentView.apply(app, new FrameLayout(app));
    }

    /** The service, created and started as Android does it. */
    protected BassService startService() {
        // No start flags, start id 1.
        service = Robolectric.buildService(BassService.class).create().startCommand(0, 1);
        return service.get();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A URL where no station answers. */
    protected static String offlineUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on return, so nothing listens on the port the URL names.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
    }

    /** Sends the service a request, as the screens do. */
    protected void request(int activityMessage) {
        app.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", activityMessage));
    }

    /** Runs the main looper, and lets the stream's threads work, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds of wall time, more than the five-second connect timeout of
        // BASS_StreamCreateURL.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", messages: " + messages, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real sleep as well as looper time lets the download and station threads keep up,
            // since the looper does not run them.
            Thread.sleep(10);
        }
    }
}
