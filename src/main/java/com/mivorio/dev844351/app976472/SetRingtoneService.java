/*
 * onHandleIntent runs one intent at a time on the service's worker thread and picks a save path by
 * platform level. From Android 10 the bytes go through a media-store row that stays pending until
 * it is written; before that they go to a file in the public folder, and the row is added
 * afterwards. Both paths share four helpers: open gives the source stream, copy moves the bytes,
 * describe fills the row's columns, and find reuses an existing row instead of adding a second
 * one. Whatever fails, every intent that is not null gets exactly one broadcast back.
 */
package com.mivorio.dev844351.app976472;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset under the playlist folder, a remote file or a local file) to the shared ringtones,
 * notifications or alarms folder, adds it to the media store, sets it as the default for the
 * type, and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras the caller puts on the intent, and the actions of the broadcast sent back; receivers
     * must register with LocalBroadcastManager to see them.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev844351.app976472.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev844351.app976472.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev844351.app976472.SetRingtoneService.ERROR";

    /**
     * Used as both the connect timeout and the read timeout for a remote source, so a stalled
     * server ends in the ERROR broadcast.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service may be handed a null intent; no broadcast is sent then.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the track becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item or URI skips the save and sends ERROR.
        if (item != null && item.uri != null) {
            try {
                // RELATIVE_PATH and IS_PENDING exist only from Android 10 (API 29), which is why
                // there are two save paths.
                final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? saveToMediaStore(item, folder, type)
                        : saveToSharedFolder(item, folder, type);
                // Writing the default is a system-settings change; if it is refused, the exception
                // is caught below and ERROR goes out.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Sent for every intent that is not null, whether the save worked or not.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Android 10 and later: the media store places the file in the shared folder of the type
     * (e.g. Ringtones/) and the bytes are written through it.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final String name = fileName(item.uri);
        // For example "Ringtones/" for TYPE_RINGTONE; the same string goes into the row and into
        // the lookup in find, so the two match.
        final String relativePath = directoryFor(type) + "/";
        final ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 hides the row from other apps while its bytes are still being written; it
        // is cleared only after the copy succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // The source is opened before any row is touched, so a source that cannot be reached
        // leaves the media store unchanged.
        final InputStream in = open(item, folder);
        Uri row = null;
        try {
            // An earlier save of the same name in the same folder is updated and overwritten
            // instead of gaining a second row.
            row = find(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] {relativePath, name});
            if (row != null) {
                resolver.update(row, values, null, null);
            } else {
                row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Mode "wt" truncates, so a shorter new file leaves none of the old bytes behind; a
            // null row or a null stream ends as an IOException.
            final OutputStream out = row != null ? resolver.openOutputStream(row, "wt") : null;
            if (out == null) {
                throw new IOException("The media store took no file for " + name);
            }
            // copy closes both streams.
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            in.close();
            // On failure the row is removed, whether it was inserted here or found by find.
            if (row != null) {
                resolver.delete(row, null, null);
            }
            throw e;
        }
        // Clearing IS_PENDING publishes the finished file; the returned row URI is what becomes
        // the default.
        final ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(row, done, null, null);
        return row;
    }

    /** Before Android 10: the file is copied into the shared folder, then its row is added. */
    private Uri saveToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        // For example the public Ringtones folder; mkdirs is tried only when that path is not
        // already a directory.
        final File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name is overwritten by FileOutputStream.
        final File file = new File(dir, fileName(item.uri));
        final InputStream in = open(item, folder);
        final OutputStream out;
        // If the file cannot be opened for writing, the source that is already open is closed
        // before the exception goes on.
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copy(in, out);
        final ContentValues values = describe(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // SIZE is read after copy has closed the output, so it is the full length.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Looking the row up by the absolute path updates an earlier save of the same file instead
        // of adding a duplicate.
        final Uri row = find(MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        if (row != null) {
            getContentResolver().update(row, values, null, null);
            return row;
        }
        final Uri inserted = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert can return null; that becomes an IOException, so the caller sends ERROR.
        if (inserted == null) {
            throw new IOException("The media store took no row for " + file);
        }
        return inserted;
    }

    /** The track's media-store columns: title, type, artist and the flag of the sound type. */
    private static ContentValues describe(AudioItem item, String fileName, int type) {
        final ContentValues values = new ContentValues();
        // A missing or empty title falls back to the file name, for example "song.mp3".
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(fileName));
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For each of the three known types exactly one flag is true; any other type, such as
        // TYPE_ALL, leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The row of the audio table that the selection finds, or null. */
    private Uri find(String selection, String[] args) {
        // Only _ID is fetched; when several rows match, the first one the cursor returns wins.
        final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {BaseColumns._ID}, selection, args, null);
        // query may return null, which counts as no match.
        if (cursor == null) {
            return null;
        }
        try {
            // The row URI is the audio table's URI with the id appended as its last segment.
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                    : null;
        } finally {
            cursor.close();
        }
    }

    /** Copies and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads 8 KiB chunks; read returns -1 only at the end of the stream, and a read of 0
            // bytes writes nothing.
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The nested finally still closes out when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /** Assets are opened relative to the playlist folder, as the player opens them. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For example folder "Audio611874" and uri "morning_tone.mp3" open the asset
        // "Audio611874/morning_tone.mp3"; a null or empty folder opens uri as it is.
        if (item.isAsset()) {
            String location = item.uri;
            if (folder != null && !"".equals(folder)) {
                location = folder + "/" + location;
            }
            return getAssets().open(location);
        }
        if (item.isRemote()) {
            // getResponseCode below sends the request and waits for the status line within the
            // timeouts.
            final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 ends the save with an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        final String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    /** The last segment of the URI's path, e.g. "song.mp3" for http://host/music/song.mp3?x=1. */
    private static String fileName(String uri) {
        // For example "/music/" has an empty last segment and yields "ringtone"; a name with no
        // slash is kept whole, because lastIndexOf gives -1 and the substring starts at 0.
        String name = uri;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "ringtone";
    }

    /**
     * TYPE_RINGTONE, and any type not listed such as TYPE_ALL, use the Ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String mimeType(String name) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase();
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "audio/*";
    }
}
