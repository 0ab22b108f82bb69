/*
 * Drives the radio service end to end under Robolectric. Each test saves a station URL, starts the
 * service and sends it numbered requests. It then checks the "code:text" messages the service
 * sends back, the BASS channel state (1 playing, 3 paused, 0 stopped) and any files written to
 * disk. Stations come from startStation, HLS addresses from media registered with
 * ShadowMediaPlayer, and a local file from a sized temporary file. Playback runs on other threads,
 * so tests wait with waitFor and call idle before reading state that main-thread handlers set.
 */
package app.radioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import app.constant.Constant;
import app.preference.MyPreference;

import com.sekhontech.singledemo.R;
import com.un4seen.bass.BASS;
import com.zalnorix.RadioTest;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

public class BassServiceTest extends RadioTest {

    /**
     * The URL is stored before the service starts because request 21 carries none of its own; the
     * service is returned so tests can query it.
     */
    private BassService play(String url) {
        MyPreference.getInstance(app).setLastAlbumURL(url);
        BassService service = startService();
        request(21);
        return service;
    }

    @Test
    public void playRequestConnectsBuffersAndSendsNameTitleAndTitleChanges() throws Exception {
        // Two titles let the test see a change arrive after the first, and the apostrophe in the
        // second must come through whole.
        play(startStation(0, "Test FM", "Artist A - Song A", "Artist B - Don't Stop"));
        waitFor("the title", () -> messages.contains("3:Artist A - Song A"));
        // The connecting status must come first, before any name or title.
        assertEquals("1:Connecting...", messages.get(0));
        assertTrue(messages.contains("4:Test FM"));
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        request(20);
        idle(0);
        assertEquals("Artist A - Song A", ((TextView) notification().findViewById(R.id.tv_title)).getText().toString());
        waitFor("the next title, whole", () -> messages.contains("3:Artist B - Don't Stop"));
    }

    @Test
    public void aStationAtAnHttpsAddressIsStreamedNotOpenedAsAFile() throws Exception {
        // Only the scheme changes to https, so reaching message 4 shows the address was streamed
        // rather than opened as a path.
        play(startStation(0, "Test FM", "Artist A - Song A").replace("http:", "https:"));
        waitFor("the station's name", () -> messages.contains("4:Test FM"));
    }

    @Test
    public void unreachableStationEndsInMessage2() throws Exception {
        play(offlineUrl());
        waitFor("the failure", () -> messages.stream().anyMatch(m -> m.startsWith("2:")));
        // A failed connect must leave no active channel, so BASS reports 0.
        assertEquals(0, BASS.BASS_ChannelIsActive(BassService.chan));
    }

    @Test
    public void pauseResumeToggleTitleAndClose() throws Exception {
        BassService service = play(startStation(0, "Test FM", "Artist A - Song A", "Artist B - Song B"));
        waitFor("a title", () -> messages.contains("3:Artist A - Song A"));
        // Requests 24 and 25 set pause and play directly, while 29 toggles and reports the new
        // state as message 12, first "pause" and then "play".
        request(24);
        idle(0);
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
        request(25);
        idle(0);
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        request(29);
        idle(0);
        assertTrue(messages.contains("12:pause"));
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
        request(29);
        idle(0);
        assertTrue(messages.contains("12:play"));
        assertEquals(1, BASS.BASS_ChannelIsActive(BassService.chan));
        messages.clear();
        // Request 23 resends the current title, which by now may be either of the two, hence the
        // pattern.
        request(23);
        idle(0);
        assertTrue(messages.get(0).matches("3:Artist [AB] - Song [AB]"));
        // The sleep timer's global broadcast must stop the channel and take the service out of the
        // foreground.
        app.sendBroadcast(new Intent("send_to_service_data1"));
        idle(0);
        assertEquals(0, BASS.BASS_ChannelIsActive(BassService.chan));
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void recordsTheStationsAudioWithoutMetadataWhileAsked() throws Exception {
        play(startStation(0, "Test FM", "Artist A - Song A"));
        waitFor("playing", () -> messages.contains("4:Test FM"));
        // The folder is created first because the recording is written there as temp_radio.mp3.
        new File(Constant.DOWNLOAD_PATH).mkdirs();
        File recording = new File(Constant.DOWNLOAD_PATH, "temp_radio.mp3");
        // Request 22 with recStatus true starts recording; the same request with false stops it.
        app.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 22).putExtra("recStatus", true));
        waitFor("a recording past a metadata block", () -> recording.length() > 20000);
        // While recording, the process must hold exactly one descriptor open on the file.
        assertEquals(1, openFiles(recording));
        app.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 22).putExtra("recStatus", false));
        idle(0);
        // The 300 ms pause lets the last block land; the size must then stay fixed for 500 ms
        // more, and no descriptor may remain open.
        Thread.sleep(300);
        long length = recording.length();
        Thread.sleep(500);
        assertEquals(length, recording.length());
        assertEquals(0, openFiles(recording));
        // ISO-8859-1 maps each byte to one char, so byte runs compare as strings. The served audio
        // repeated four times must contain the whole recording, which would fail if any metadata
        // bytes had been written into it.
        String stream = new String(audio, StandardCharsets.ISO_8859_1);
        assertTrue(stream.repeat(4).contains(new String(Files.readAllBytes(recording.toPath()), StandardCharsets.ISO_8859_1)));
    }

    /** How many times this process has the file open (Linux's /proc). */
    private static long openFiles(File file) throws IOException {
        // The canonical path is used because each /proc/self/fd entry is a symbolic link to the
        // file's resolved path.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count();
        }
    }

    @Test
    public void aNewStationReleasesTheHlsPlayerBeforeIt() throws Exception {
        String[] hls = {"http://127.0.0.1:1/one/playlist.m3u8", "http://127.0.0.1:1/two/playlist.m3u8"};
        // ShadowMediaPlayer treats each playlist address as media 3600000 ms (one hour) long with
        // no preparation delay, so the fake player can prepare and play it.
        for (String url : hls)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        play(hls[0]);
        waitFor("the first HLS player", () -> BassService.mediaPlayer != null && BassService.mediaPlayer.isPlaying());
        MediaPlayer first = BassService.mediaPlayer;
        MyPreference.getInstance(app).setLastAlbumURL(hls[1]);
        request(21);
        waitFor("the second HLS player", () -> BassService.mediaPlayer != first && BassService.mediaPlayer.isPlaying());
        // Switching station must release the previous MediaPlayer, which leaves its shadow in the
        // END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = BassService.mediaPlayer;
        MyPreference.getInstance(app).setLastAlbumURL(startStation(0, "Test FM", "Artist A - Song A"));
        request(21);
        waitFor("the stream playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == 1);
        // Moving from HLS to a BASS stream must release the second player as well, and the pause
        // request that follows must then reach the BASS channel.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        request(24);
        idle(0);
        assertEquals(3, BASS.BASS_ChannelIsActive(BassService.chan));
    }

    @Test
    public void playsALocalFileSendingPositionAndLengthAndSeeks() throws Exception {
        File song = tmp.newFile("song.mp3");
        try (RandomAccessFile file = new RandomAccessFile(song, "rw")) {
            // 44100 * 4 * 60 = 10584000 bytes, which the service reports as a length of 60 in
            // message 15.
            file.setLength(44100 * 4 * 60);
        }
        BassService service = play(song.getPath());
        waitFor("playing", () -> BASS.BASS_ChannelIsActive(BassService.chan) == 1);
        // After 3000 ms of looper time, the progress message reads 2 of 60.
        idle(3000);
        assertTrue(messages.toString(), messages.contains("15:2/60"));
        // Request 32 with progress 30 seeks; the position then reads 30, and one second later the
        // last message shows 30 or 31.
        app.sendBroadcast(new Intent("send_to_service_data").putExtra("activityMessage", 32).putExtra("progress", 30));
        idle(0);
        assertEquals(30, service.getCurrentPosition());
        idle(1000);
        assertTrue(messages.toString(), messages.get(messages.size() - 1).matches("15:3[01]/60"));
    }
}
