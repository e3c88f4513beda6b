package com.ixdaren.mobileehr.host;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * The notification sounds a device ships with: rows in its MediaStore (Robolectric's fake media
 * provider), which RingtoneManager lists. It holds no app logic.
 */
public final class DeviceSounds {

    private DeviceSounds() { }

    public static void install(String... titles) {
        for (String title : titles) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            // RingtoneManager sorts by the title key, which a device's media scanner fills in.
            values.put("title_key", title.toLowerCase(Locale.ROOT));
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".ogg");
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
            Uri uri = Host.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("could not add sound " + title);
        }
    }
}
