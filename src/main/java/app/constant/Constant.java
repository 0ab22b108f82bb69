package app.constant;

import android.os.Environment;

/**
 * Settings and shared state of the player screens and the service.
 */
public class Constant {
    // the station: the stand-in station (stubs/) on this machine
    public static String Song_Url = "http://127.0.0.1:8000/stream";
    // where recordings are saved
    public static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Radio World";
    // now playing: artist ("NA" until a title arrives) and title
    public static String ARTIST = "NA";
    /**
     * The title part of now playing. After a split at " - " it keeps its leading space, so "Artist
     * One - Song One" leaves " Song One" here.
     */
    public static String ALBUM = "";
    // the artist's picture found on Last.fm
    public static String IMAGE = "";
    public static String LAST_FM_URL = "http://ws.audioscrobbler.com/2.0/";
    // the app's Last.fm API key
    public static String LAST_FM_KEY_NEW = "";
    public static String Facebook_URL = "https://www.facebook.com/";
    public static String Web_URL = "https://www.example.com/";
    public static String Youtube_URL = "https://www.youtube.com/";
    public static String Whatsapp_number = "";
}
