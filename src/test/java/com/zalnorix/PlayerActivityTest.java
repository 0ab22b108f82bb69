/*
 * Tests the station player screen opened by an intent that carries two CurrentPlayListBean
 * stations, a start position and auto-play. open builds the list from local test stations, with a
 * Last.fm test server holding a picture for the first station, and starts the service first. Tests
 * then check the title, the values saved in the "radio" preferences, the image shown, the BASS
 * channel state and the service's messages. close() ends the screen after each test.
 */
package com.zalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.radioservice.BassService;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PlayerActivityTest extends RadioTest {
    private ActivityController<PlayerActivity> player;
    /**
     * Filled by open and kept, so tests can compare the screen and the saved values with the links
     * and images passed in.
     */
    private final ArrayList<CurrentPlayListBean> list = new ArrayList<>();

    /** Opens the screen on a list of two stations, the first with a picture, as a caller would. */
    private PlayerActivity open(int position) throws Exception {
        return open(position, "");
    }

    /** The same, the links marked with the given prefix. */
    private PlayerActivity open(int position, String prefix) throws Exception {
        startLastFm(Collections.singletonMap("One FM", picture(5, 3)));
        // Only the first station gets an image URL, from the server's /art/0 path. The second has
        // an empty one, so the screen must fall back to the app icon for it.
        list.add(new CurrentPlayListBean("One FM", prefix + startStation(0, "One FM", "A", "B"), lastFm.getUrl().replace("/2.0/", "/art/0")));
        list.add(new CurrentPlayListBean("Two FM", prefix + startStation(0, "Two FM", "C", "D"), ""));
        startService();
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("position", position).putExtra("list_data", list).putExtra("isPlayAuto", true);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return player.get();
    }

    @After
    public void close() {
        if (player != null)
            player.pause().stop().destroy();
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences("radio", Context.MODE_PRIVATE);
    }

    private static String title(PlayerActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The station's picture as loaded from its URL, or the app icon. */
    private boolean showsPicture(PlayerActivity screen) {
        // Only a bitmap Glide has loaded comes back as a GlideBitmapDrawable, so a resource image
        // such as the app icon fails this check.
        return ((ImageView) screen.findViewById(R.id.iv_songimage)).getDrawable() instanceof GlideBitmapDrawable;
    }

    private boolean showsAppIcon(PlayerActivity screen) {
        Drawable drawable = ((ImageView) screen.findViewById(R.id.iv_songimage)).getDrawable();
        // The shadow records which resource a drawable was made from; app_icon is what shows for
        // the station without a picture.
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == R.drawable.app_icon;
    }

    /** Waits for the station to play: its name comes as the service's message 4. */
    private void waitForPlaying(String name) throws InterruptedException {
        waitFor(name + " playing", () -> messages.contains("4:" + name) && BASS.BASS_ChannelIsActive(BassService.chan) == 1);
    }

    @Test
    public void openedWithAutoPlayShowsSavesAndPlaysTheStation() throws Exception {
        // Opening at position 0 shows that station's name and at once saves its link, title and
        // image. With auto-play on, it then comes to play.
        PlayerActivity screen = open(0);
        assertEquals("One FM", title(screen));
        assertEquals(list.get(0).getLink(), saved().getString("last_album_url", null));
        assertEquals("One FM", saved().getString("last_album_title", null));
        assertEquals(list.get(0).getImage(), saved().getString("last_album_image", null));
        waitFor("the station's picture", () -> showsPicture(screen));
        waitForPlaying("One FM");
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbourAndPlayIt() throws Exception {
        PlayerActivity screen = open(0);
        waitForPlaying("One FM");
        // At the first position there is no previous station, so Backward is disabled.
        assertFalse(screen.findViewById(R.id.btnBackward).isEnabled());
        // Messages are cleared so the wait below sees only the new station's name.
        messages.clear();
        screen.findViewById(R.id.btnForward).performClick();
        assertEquals("Two FM", title(screen));
        assertEquals(list.get(1).getLink(), saved().getString("last_album_url", null));
        assertEquals("Two FM", saved().getString("last_album_title", null));
        // The second station has no image, so it shows the app icon, and as the last entry it
        // disables Forward.
        assertTrue(showsAppIcon(screen));
        assertFalse(screen.findViewById(R.id.btnForward).isEnabled());
        assertTrue(screen.findViewById(R.id.btnBackward).isEnabled());
        waitForPlaying("Two FM");
        messages.clear();
        screen.findViewById(R.id.btnBackward).performClick();
        assertEquals("One FM", title(screen));
        assertEquals(list.get(0).getLink(), saved().getString("last_album_url", null));
        assertFalse(screen.findViewById(R.id.btnBackward).isEnabled());
        assertTrue(screen.findViewById(R.id.btnForward).isEnabled());
        waitFor("the station's picture", () -> showsPicture(screen));
        waitForPlaying("One FM");
    }

    @Test
    public void linksMarkedUrlPlayUnmarkedAndReopeningThePlayingStationKeepsIt() throws Exception {
        // With every link prefixed "url=", playback must still work, so the prefix must not reach
        // the player.
        PlayerActivity screen = open(0, "url=");
        waitForPlaying("One FM");
        int channel = BassService.chan;
        player.pause().stop().destroy();
        // The screen is rebuilt from the same intent while that station plays.
        player = Robolectric.buildActivity(PlayerActivity.class, screen.getIntent()).setup();
        Thread.sleep(300);
        idle(0);
        // The short wait and idle leave time for any restart before the comparison: the channel
        // handle must not have changed.
        assertEquals(channel, BassService.chan);
        player.get().findViewById(R.id.btnForward).performClick();
        waitForPlaying("Two FM");
    }

    @Test
    public void playPauseButtonPausesAndResumesTheRadio() throws Exception {
        PlayerActivity screen = open(0);
        waitForPlaying("One FM");
        screen.findViewById(R.id.iv_playpause).performClick();
        idle(0);
        // A click pauses the channel (state 3) and a second click resumes it (state 1).
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
        screen.findViewById(R.id.iv_playpause).performClick();
        idle(0);
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
    }

    @Test
    public void shareSleepAndVolume() throws Exception {
        // Opened on the second station, share text begins with its name and the app's name, sleep
        // starts TimerActivity, and the volume bar sets STREAM_MUSIC.
        PlayerActivity screen = open(1);
        screen.findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(" I am Listening to Two FM on Radio World"));
        screen.findViewById(R.id.iv_sleep).performClick();
        assertEquals(TimerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(4);
        assertEquals(4, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void openedWithNoListAsksForAChannel() {
        // Without list_data the screen shows a toast asking for a channel instead of playing.
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("position", 0)).setup();
        assertEquals("Please select any channel first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backSavesThePositionAndWhilePausedFreesThePlayerAndStopsTheService() throws Exception {
        PlayerActivity screen = open(1);
        waitForPlaying("Two FM");
        // Back while playing saves the position but stops no service and leaves the channel
        // playing.
        screen.onBackPressed();
        assertEquals(1, saved().getInt("last_album_item_pos", -1));
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));

        // Reopened at position 0 and then paused, back saves 0, stops the service and leaves the
        // channel stopped (state 0).
        screen = Robolectric.buildActivity(PlayerActivity.class, screen.getIntent().putExtra("position", 0)).setup().get();
        screen.findViewById(R.id.iv_playpause).performClick();
        idle(0);
        screen.onBackPressed();
        assertEquals(0, saved().getInt("last_album_item_pos", -1));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(0, BASS.BASS_ChannelIsActive(BassService.chan));
    }
}
