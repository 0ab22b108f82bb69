/*
 * Tests the main radio screen. Each test points Constant.Song_Url at a local test station or at an
 * offline address, starts the service, and launches HomeActivityNew through the package's launcher
 * intent. It then clicks views and checks the screen's text, the BASS channel state, shared
 * Constant fields, the intents started, the dialogs and toasts, and the files in DOWNLOAD_PATH.
 * Playback and Last.fm answers arrive on other threads, so tests wait with waitFor, and close()
 * runs pending work and then ends the screen after each test.
 */
package com.zalnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.constant.Constant;
import app.preference.MyPreference;
import app.radioservice.BassService;

import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityNewTest extends RadioTest {
    /**
     * Held so close() can end the activity's lifecycle; a test that destroys the screen itself
     * sets this to null.
     */
    private ActivityController<HomeActivityNew> home;

    /** Launches the app from the launcher's intent, the service running. */
    private HomeActivityNew launch(String stationUrl) throws Exception {
        // The screen plays Constant.Song_Url, so it must be set before the service starts and the
        // activity launches.
        Constant.Song_Url = stationUrl;
        startService();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the launcher entry is this activity, so the app starts the way a user would
        // start it.
        assertEquals(HomeActivityNew.class.getName(), launcher.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivityNew.class, launcher).setup();
        return home.get();
    }

    /**
     * Launches on a station with one title, and waits until it plays and the title has come: the
     * screen sends its requests through one Intent, which a title's message rewrites, so none
     * comes while a test clicks (Robolectric hands a broadcast on uncopied).
     */
    private HomeActivityNew launchPlaying() throws Exception {
        return launchPlaying("Only Song");
    }

    private HomeActivityNew launchPlaying(String title) throws Exception {
        HomeActivityNew screen = launch(startStation(0, "Test FM", title));
        // Both the playing channel and the title on screen are awaited, because the channel can be
        // playing before the title message has reached the screen.
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == 1 && text(R.id.tv_title).equals(title));
        Thread.sleep(100);
        idle(0);
        return screen;
    }

    private String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        home.get().findViewById(id).performClick();
    }

    private Intent nextStarted() {
        return shadowOf(home.get()).getNextStartedActivity();
    }

    @After
    public void close() {
        // Queued main-thread work runs before teardown; home is null when the test has already
        // destroyed the screen.
        idle(0);
        if (home != null)
            home.pause().stop().destroy();
    }

    @Test
    public void launchPlaysTheStationShowingItsNameThenTheTitle() throws Exception {
        String url = Constant.Song_Url;
        // The station is started on the default URL's own port, so the default address itself is
        // the one played.
        startStation(new URL(url).getPort(), "Radio Stand-in FM", "The Artist - First Song", "Other Artist - Second Song");
        launch(url);
        // The station's name arrives before any title and fills both the status view and the title
        // view.
        waitFor("the station's name", () -> text(R.id.tv_title).equals("Radio Stand-in FM"));
        System.out.println("txtStreamStatus: " + text(R.id.txtStreamStatus) + "\ntv_title: " + text(R.id.tv_title));
        assertEquals("Radio Stand-in FM", text(R.id.txtStreamStatus));
        waitFor("the title", () -> text(R.id.tv_title).equals("The Artist - First Song"));
        System.out.println("tv_title: " + text(R.id.tv_title));
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        // The launch must also create the recordings folder.
        assertTrue(new File(Constant.DOWNLOAD_PATH).isDirectory());
    }

    @Test
    public void nowPlayingSplitsArtistFromTitleAndRefreshesTheNotification() throws Exception {
        // The second title has no " - " separator, which tests the case with no artist.
        launch(startStation(0, "Test FM", "Artist One - Song One", "Station Jingle"));
        waitFor("a title with an artist", () -> text(R.id.tv_title).equals("Artist One - Song One"));
        // "Artist One - Song One" gives ARTIST "Artist One" and ALBUM " Song One", so ALBUM keeps
        // the space after the dash.
        assertEquals("Artist One", Constant.ARTIST);
        assertEquals(" Song One", Constant.ALBUM);
        idle(0);
        // The notification shows the album, then " - ", then the artist, so it also begins with
        // that space.
        assertEquals(" Song One - Artist One", ((TextView) notification().findViewById(R.id.tv_title)).getText().toString());
        waitFor("a title without an artist", () -> text(R.id.tv_title).equals("Station Jingle"));
        // With no separator, ARTIST goes back to "NA" and the whole title becomes ALBUM.
        assertEquals("NA", Constant.ARTIST);
        assertEquals("Station Jingle", Constant.ALBUM);
    }

    @Test
    public void playPauseButtonPausesThenPlaysAgainAndTheScreenStillTakesEachMessageOnce() throws Exception {
        HomeActivityNew screen = launchPlaying("Only Artist - Only Song");
        click(R.id.iv_playpause);
        idle(0);
        // When paused, the channel reports 3 and the button is selected.
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
        assertTrue(screen.findViewById(R.id.iv_playpause).isSelected());
        click(R.id.iv_playpause);
        waitFor("playing again", () -> BASS.BASS_ChannelIsActive(BassService.chan) == 1);
        assertFalse(screen.findViewById(R.id.iv_playpause).isSelected());
        // Each title the screen handles adds one "album" log entry. Request 23 resends the title
        // once, so after a pause and a resume exactly one more entry must appear.
        int handled = ShadowLog.getLogsForTag("album").size();
        request(23);
        waitFor("the title again", () -> ShadowLog.getLogsForTag("album").size() > handled);
        Thread.sleep(100);
        idle(0);
        assertEquals(handled + 1, ShadowLog.getLogsForTag("album").size());
    }

    @Test
    public void offlineStationShowsNotPlayingAndOneDialogHoweverOftenItFails() throws Exception {
        launch(offlineUrl());
        // The offline station must show "Not Playing" and a "Station Offline" dialog.
        waitFor("Not Playing", () -> text(R.id.txtStreamStatus).equals("Not Playing"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Station Offline", shadowOf(dialog).getMessage().toString());
        // Two clicks lead to retries. By the time two failure messages ("2:") have been sent in
        // all, only one dialog may have been shown.
        click(R.id.iv_playpause);
        click(R.id.iv_playpause);
        waitFor("the second failure", () -> messages.stream().filter(m -> m.startsWith("2:")).count() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void volumeBarSetsTheMusicVolumeAndFollowsItsChanges() throws Exception {
        HomeActivityNew screen = launch(offlineUrl());
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Moving the bar sets STREAM_MUSIC to the same level.
        bar.setProgress(5);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume change made elsewhere is announced by the local "vol_changed" broadcast, after
        // which the bar reads the new level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("vol_changed"));
        idle(0);
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void shareOffersTheCurrentTitleAndTheApp() throws Exception {
        launch(startStation(0, "Test FM", "Artist One - Song One", "Jingle"));
        waitFor("the title", () -> text(R.id.tv_title).equals("Artist One - Song One"));
        click(R.id.iv_share);
        // Share starts a chooser that wraps an ACTION_SEND intent, and the intent's text names the
        // song and the app.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Song One") && text.contains("Radio World"));
    }

    @Test
    public void linkButtonsOpenTheStationsPages() throws Exception {
        launch(offlineUrl());
        // Buttons and pages pair by index. Each click must open WebviewActivity, whose first
        // content child is a WebView that has loaded that page.
        int[] buttons = {R.id.fab, R.id.web, R.id.youtube};
        String[] pages = {Constant.Facebook_URL, Constant.Web_URL, Constant.Youtube_URL};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent intent = nextStarted();
            assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
            WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(pages[i], shadowOf(webView).getLastLoadedUrl());
        }
        click(R.id.whatsapp);
        // The WhatsApp button opens a view intent on the api.whatsapp.com send link, with
        // Whatsapp_number appended.
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=" + Constant.Whatsapp_number, whatsapp.getDataString());
    }

    @Test
    public void tvButtonPausesTheRadioAndPlaysTheTvStream() throws Exception {
        launchPlaying();
        click(R.id.iv_television);
        // TV pauses the radio (channel state 3) and starts PlayerActivity_test, whose VideoView
        // must receive the intent's data URI.
        idle(0);
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
        Intent intent = nextStarted();
        assertEquals(PlayerActivity_test.class.getName(), intent.getComponent().getClassName());
        PlayerActivity_test tv = Robolectric.buildActivity(PlayerActivity_test.class, intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(intent.getDataString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void backOpensTheExitDialogWhoseNoClosesItAndMinimizeGoesHome() throws Exception {
        HomeActivityNew screen = launch(offlineUrl());
        // Back opens a dialog that its No button dismisses. fab7 then opens a dialog whose
        // Minimize button dismisses it and starts the home intent (ACTION_MAIN with
        // CATEGORY_HOME).
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());
        click(R.id.fab7);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.minimize).performClick();
        assertFalse(dialog.isShowing());
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aDeniedPermissionFinishesTheScreenAndAllGrantedKeepIt() throws Exception {
        HomeActivityNew screen = launch(offlineUrl());
        // The permissions asked for at launch use request code 200. Three grants (0) keep the
        // screen open, while a single -1 (denied) among them finishes it.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(200, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(200, asked, new int[]{0, 0, 0});
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(200, asked, new int[]{0, -1, 0});
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordingIsSavedUnderItsNameAndACancelledOneLeavesNothing() throws Exception {
        launchPlaying();
        File temp = new File(Constant.DOWNLOAD_PATH, "temp_radio.mp3");
        // The record button writes temp_radio.mp3 into DOWNLOAD_PATH, and the wait for more than
        // 20000 bytes lets the stream's metadata fall inside the recorded span.
        click(R.id.iv_record);
        idle(0);
        waitFor("a recording past a metadata block", () -> temp.length() > 20000);
        // While recording, play/pause is refused with a toast and the channel keeps playing.
        click(R.id.iv_playpause);
        assertEquals("Please stop recording first", ShadowToast.getTextOfLatestToast());
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        click(R.id.iv_record);
        idle(0);
        Thread.sleep(500); // the name is typed; the block under way when asked to stop is written
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Guardar Grabacion", shadowOf(name).getTitle().toString());
        ((EditText) shadowOf(name).getView()).setText("mine");
        // Saving renames the recording to the typed name plus .mp3. Its bytes must occur in the
        // test audio repeated four times, which metadata bytes would break, and the temporary file
        // must be gone.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        File saved = new File(Constant.DOWNLOAD_PATH, "mine.mp3");
        String stream = new String(audio, StandardCharsets.ISO_8859_1).repeat(4);
        assertTrue(stream.contains(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1)));
        assertFalse(temp.exists());

        // A second recording is stopped and its name dialog cancelled with the negative button.
        // After the writer's last block is done, no temporary file may remain.
        click(R.id.iv_record);
        idle(0);
        waitFor("a second recording", () -> temp.length() > 0);
        click(R.id.iv_record);
        idle(0);
        Thread.sleep(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        Thread.sleep(300);
        assertFalse(temp.exists());
    }

    @Test
    public void recordingsListShowsTheSavedOnesAndPlaysTheOneTapped() throws Exception {
        launch(offlineUrl());
        click(R.id.iv_record_list);
        // Opened with the folder still empty, the list has no items.
        ListView empty = Robolectric.buildActivity(Fragment_Recording.class, nextStarted()).setup().get().findViewById(R.id.list);
        assertEquals(0, empty.getCount());
        // An empty a.mp3 and a b.mp3 of 44100 * 4 * 10 bytes are created; the list shows them
        // sorted by name.
        new File(Constant.DOWNLOAD_PATH, "a.mp3").createNewFile();
        File recording = new File(Constant.DOWNLOAD_PATH, "b.mp3");
        try (RandomAccessFile file = new RandomAccessFile(recording, "rw")) {
            file.setLength(44100 * 4 * 10);
        }
        click(R.id.iv_record_list);
        ListView list = Robolectric.buildActivity(Fragment_Recording.class, nextStarted()).setup().get().findViewById(R.id.list);
        assertEquals("[a.mp3, b.mp3]", "[" + list.getItemAtPosition(0) + ", " + list.getItemAtPosition(1) + "]");
        // Tapping position 1 saves b.mp3's absolute path as the last station and plays it. BASS
        // then gives its length in bytes (mode 0) as exactly the file's size.
        list.performItemClick(null, 1, 1);
        assertEquals(recording.getAbsolutePath(), MyPreference.getInstance(app).getLastAlbumURL());
        waitFor("the recording playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == 1);
        assertEquals(recording.length(), BASS.BASS_ChannelGetLength(BassService.chan, 0));
    }

    @Test
    public void sleepTimerStopsTheRadioWhenTheTimeIsUpAndReachesTheMainScreen() throws Exception {
        launchPlaying();
        click(R.id.iv_sleep);
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, nextStarted()).setup().get();
        ListView minutes = timer.findViewById(R.id.list);
        // The first choice is 5 minutes, and picking it finishes the timer screen at once.
        assertEquals("5", minutes.getItemAtPosition(0));
        minutes.performItemClick(null, 0, 0);
        assertTrue(timer.isFinishing());
        // At 100 ms before the 300000 ms mark the radio still plays. At the mark the channel
        // stops, one "broadcast" log entry appears and the main screen finishes.
        idle(5 * 60000 - 100);
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        idle(100);
        assertEquals(0, BASS.BASS_ChannelIsActive(BassService.chan));
        assertEquals(1, ShadowLog.getLogsForTag("broadcast").size());
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void aKnownArtistsPictureBecomesTheImageAndReachesTheNotification() throws Exception {
        // The Last.fm test server knows only "Artist One" and answers with a picture 5 pixels
        // wide, served at /art/0 next to its /2.0/ endpoint.
        startLastFm(Collections.singletonMap("Artist One", picture(5, 3)));
        launch(startStation(0, "Test FM", "Artist One - Song One", "Artist One - Song Two"));
        String picture = lastFm.getUrl().replace("/2.0/", "/art/0");
        // The picture's URL must land in Constant.IMAGE, and the notification's station image must
        // become a bitmap of that width.
        waitFor("the artist's picture", () -> Constant.IMAGE.equals(picture));
        waitFor("the picture in the notification", () -> {
            Object drawable = ((ImageView) notification().findViewById(R.id.iv_station)).getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 5;
        });
    }

    @Test
    public void anUnknownArtistKeepsTheImageAndBlursThePlaceholderIntoTheBackground() throws Exception {
        // For an artist Last.fm does not know, IMAGE stays empty and the background is set twice:
        // once at start, and again with a new drawable after the answer.
        HomeActivityNew screen = launch(startStation(0, "Test FM", "Nobody Known - Song One", "Nobody Known - Song Two"));
        ImageView background = screen.findViewById(R.id.iv_background);
        waitFor("the placeholder in the background", () -> background.getDrawable() != null);
        Object first = background.getDrawable();
        waitFor("the placeholder again, after the answer", () -> background.getDrawable() != first);
        assertEquals("", Constant.IMAGE);
        int asked = ShadowLog.getLogsForTag("apiUrl").size();
        waitFor("Last.fm asked of the next title", () -> ShadowLog.getLogsForTag("apiUrl").size() > asked);
        // The screen is destroyed after a lookup for the next title has been logged under
        // "apiUrl", so the reply arrives after the screen is gone; clearing home keeps close()
        // from destroying it again.
        home.pause().stop().destroy();
        home = null;
        Thread.sleep(300);
        idle(0); // its answer comes to the closed screen
    }
}
