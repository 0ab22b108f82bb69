/*
 * Keeps the last station chosen in the private SharedPreferences file "radio": its URL, title,
 * image and list position, each under one fixed key. Every getInstance call wraps a fresh handle,
 * and each setter commits with apply(), so this process reads the new value back at once while the
 * disk write finishes later. The two getters return an empty string for a key never set.
 */
package app.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last station played, kept across starts.
 */
public class MyPreference {
    private final SharedPreferences preferences;

    private MyPreference(Context context) {
        preferences = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
    }

    public static MyPreference getInstance(Context context) {
        return new MyPreference(context);
    }

    public String getLastAlbumURL() {
        return preferences.getString("last_album_url", "");
    }

    public void setLastAlbumURL(String url) {
        preferences.edit().putString("last_album_url", url).apply();
    }

    public String getLastAlbumURLTitle() {
        return preferences.getString("last_album_title", "");
    }

    public void setLastAlbumURLTitle(String title) {
        preferences.edit().putString("last_album_title", title).apply();
    }

    public void setLastAlbumURLImage(String image) {
        preferences.edit().putString("last_album_image", image).apply();
    }

    public void setLastAlbumItemPos(int position) {
        preferences.edit().putInt("last_album_item_pos", position).apply();
    }
}
