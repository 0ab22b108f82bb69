package com.zalnorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.constant.Constant;
import app.radioservice.BassService;

import java.io.File;
import java.io.IOException;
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
    protected byte[] audio = new byte[16000];
    protected LastFmServer lastFm;
    private final List<StationServer> stations = new CopyOnWriteArrayList<>();
    private ServiceController<BassService> service;

    @Before
    public void setUpHost() throws IOException {
        new Random(7).nextBytes(audio);
        Constant.DOWNLOAD_PATH = new File(tmp.getRoot(), "Radio World").getPath();
        Constant.IMAGE = "";
        startLastFm(Collections.emptyMap());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getIntExtra("serviceMessage", 0) + ":" + intent.getStringExtra("message"));
            }
        }, new IntentFilter("senddata"));
    }

    @After
    public void tearDownHost() throws IOException {
        if (service != null)
            service.destroy();
        for (StationServer station : stations)
            station.close();
        lastFm.close();
    }

    protected void startLastFm(Map<String, String> pictureOfArtist) throws IOException {
        if (lastFm != null)
            lastFm.close();
        lastFm = new LastFmServer(0, pictureOfArtist);
        Constant.LAST_FM_URL = lastFm.getUrl();
    }

    /** A station on the stand-in, on the given port (0: any free one); its URL. */
    protected String startStation(int port, String name, String... titles) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), audio);
        StationServer station = new StationServer(port, file.getPath(), name, titles);
        stations.add(station);
        return "http://127.0.0.1:" + station.getPort() + "/stream";
    }

    /** The service, created and started as Android does it. */
    protected BassService startService() {
        service = Robolectric.buildService(BassService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Runs the main looper, and lets the stream's threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
