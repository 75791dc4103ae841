/*
 * An IntentService that handles each request on its worker thread. onHandleIntent checks the
 * request in a fixed order and broadcasts an error for the first check that fails. Otherwise
 * install picks a source in this order: a cached copy found by binding to AudioCacheService, an
 * asset, a local file, an HTTP download, or the content resolver. install then passes the open
 * stream to insertPending on Android 10 and later, or to writePublicFile on older versions. Only
 * when the resulting MediaStore URI exists does onHandleIntent make it the system default and
 * broadcast success.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes an item's audio the default ringtone, notification or alarm sound. The audio (an asset
 * under the playlist's folder, a cached download, a local file, or the file at the item's URL) is
 * copied into the public folder for that kind of sound and registered with MediaStore as one. The
 * outcome is broadcast as RINGTONE_SET or as ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The actions and two of the extras share this prefix, but the error message extra uses its
     * own fixed string, so receivers must read it by exactly that name.
     */
    private static final String PREFIX = "com.privotia.tariqhabibLmstNfsy.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE";

    /**
     * Applied separately to connecting and to each read, so a download can take longer than 15 s
     * in total as long as data keeps arriving.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Last fallback of getMimeType, used when neither the file extension nor the served
     * Content-Type yields a type the platform knows.
     */
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is done and nothing is broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 when the extra is missing; it matches none of the RingtoneManager types, so
        // getTypeName returns null and the invalid-type error is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        // The type is checked first because every later message embeds its readable name.
        String typeName = getTypeName(type);
        if (typeName == null) {
            broadcastError(getString(R.string.error_invalid_ringtone_type, type));
        } else if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        } else if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else {
            try {
                Uri sound = install(item, folder, type);
                // The default changes only after the sound is fully registered, so a failed
                // install leaves the previous default in place.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                Intent done = new Intent(ACTION_RINGTONE_SET);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                // Limits delivery to this app's own receivers.
                done.setPackage(getPackageName());
                sendBroadcast(done);
            } catch (IOException | RuntimeException e) {
                // Some exceptions have no message; the class name, e.g. "FileNotFoundException",
                // keeps the reason shown to the user non-empty.
                String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                broadcastError(getString(R.string.unable_to_set_sound, typeName, reason));
            }
        }
    }

    /**
     * Returns null for any value other than the three RingtoneManager types; onHandleIntent treats
     * null as an invalid request.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return null;
        }
    }

    /**
     * Any value other than notification or alarm maps to the ringtones folder; onHandleIntent
     * rejects other values first, so in practice that case is TYPE_RINGTONE.
     */
    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the audio into the public folder for the type and returns its MediaStore URI. The
     * source is opened first, so an unreachable source leaves nothing behind.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        String mimeType = null;
        try {
            // Only remote items are looked up in the cache; on a hit the file is read from disk
            // and no new download is made.
            String cached = item.isRemote() ? getCachedPath(item.uri) : null;
            if (cached != null) {
                in = new FileInputStream(cached);
            } else if (item.isAsset()) {
                // Assets are looked up under the playlist folder, e.g. folder "sounds" and uri
                // "bell.mp3" open "sounds/bell.mp3"; a null or empty folder uses the uri itself as
                // the asset name.
                String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(name);
            } else if (item.isLocalFile()) {
                String path = item.uri.startsWith("/") ? item.uri : Uri.parse(item.uri).getPath();
                in = new FileInputStream(path);
            } else if (item.uri.regionMatches(true, 0, "http", 0, 4)) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "audio/*");
                // getResponseCode sends the request; anything other than 200, including other 2xx
                // codes, becomes an IOException carrying the code and the server's message.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_error_http, code,
                            connection.getResponseMessage()));
                }
                String contentType = connection.getContentType();
                // A 200 response that is really an HTML page is rejected, so a web page is not
                // saved as a sound.
                if (contentType != null && contentType.startsWith("text/html")) {
                    throw new IOException(getString(R.string.download_error_mime_type, contentType));
                }
                if (contentType != null && contentType.startsWith("audio/")) {
                    // Parameters are dropped, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg";
                    // any other type leaves mimeType null so the extension or the default decides.
                    mimeType = contentType.split(";")[0].trim();
                }
                in = connection.getInputStream();
            } else {
                in = getContentResolver().openInputStream(Uri.parse(item.uri));
            }
            // Only the resolver branch can leave the stream null; the URI becomes the error
            // reason.
            if (in == null) throw new IOException(item.uri);

            // Name, type and title are worked out only after the source has opened, so a source
            // that cannot be opened leaves no file and no MediaStore entry.
            String fileName = getFileName(item.uri);
            mimeType = getMimeType(fileName, mimeType);
            String title = item.title != null && item.title.length() > 0 ? item.title : fileName;

            // From Android 10 the shared folders are written through MediaStore; older versions
            // write the file directly and then register it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return insertPending(in, fileName, title, mimeType, type);
            }
            return writePublicFile(in, fileName, title, mimeType, type);
        } finally {
            // Runs whether the copy succeeded or threw, so the source stream is closed in every
            // case.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // The copy is complete or already failed.
                }
            }
            // Releases the HTTP connection after the stream is closed, on success and failure
            // alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Inserts a pending row in the type's public folder, streams the audio into it, then clears
     * IS_PENDING to publish it; any failure before publishing deletes the row.
     */
    private Uri insertPending(InputStream in, String fileName, String title, String mimeType, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = getSoundValues(title, mimeType, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // RELATIVE_PATH is a folder path ending in a slash, e.g. the ringtones folder followed by
        // "/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getPublicDirectory(type) + "/");
        // While pending, the entry is hidden from other apps, so no one can pick up a half-written
        // sound.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri sound = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (sound == null) throw new IOException(getString(R.string.error_media_store_insert));
        // Set only after the copy and the publishing update both succeed; the finally block uses
        // it to tell success from failure.
        boolean done = false;
        try {
            OutputStream out = resolver.openOutputStream(sound);
            if (out == null) throw new IOException(sound.toString());
            try {
                copy(in, out);
            } finally {
                // The stream is closed before the row is published, so every byte has been written
                // when IS_PENDING is cleared.
                out.close();
            }
            ContentValues published = new ContentValues();
            published.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(sound, published, null, null);
            done = true;
            return sound;
        } finally {
            // Reached on any exception from opening, copying or updating, so a failed install
            // drops its partial entry.
            if (!done) {
                try {
                    resolver.delete(sound, null, null);
                } catch (RuntimeException ignored) {
                    // The pending entry is dropped by MediaStore itself after a while.
                }
            }
        }
    }

    /**
     * Overwrites any file of the same name in the public folder, then replaces any MediaStore row
     * for that path with a new one that carries the new title and size.
     */
    private Uri writePublicFile(InputStream in, String fileName, String title, String mimeType, int type)
            throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getPublicDirectory(type));
        // mkdirs is only tried when the folder is missing; if it fails, the folder path becomes
        // the error reason.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(directory.getPath());
        }
        File file = new File(directory, fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes rows already recorded for this path, so reinstalling the same file name leaves a
        // single entry.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        ContentValues values = getSoundValues(title, mimeType, type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Read after the copy has finished, so it is the final size of the file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri sound = resolver.insert(table, values);
        if (sound == null) throw new IOException(getString(R.string.error_media_store_insert));
        return sound;
    }

    /**
     * Exactly one of the three sound flags is true, matching the type, and IS_MUSIC is false so
     * the sound is not flagged as music.
     */
    private static ContentValues getSoundValues(String title, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * A type MediaStore knows, so it keeps the file's name: the one its extension stands for, else
     * the one it was served as, else MP3.
     */
    private static String getMimeType(String fileName, String servedType) {
        MimeTypeMap types = MimeTypeMap.getSingleton();
        // dot > 0 means a name with no dot has no extension; "bell.MP3" looks up "mp3".
        int dot = fileName.lastIndexOf('.');
        String named = dot > 0 ? types.getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US)) : null;
        // The extension wins only when it maps to an audio type; "clip.txt" gives text/plain and
        // falls through to the served type.
        if (named != null && named.startsWith("audio/")) return named;
        // The served type is used only if MimeTypeMap knows it, so MediaStore gets a type it
        // recognises.
        if (servedType != null && types.hasMimeType(servedType)) return servedType;
        return DEFAULT_MIME_TYPE;
    }

    /**
     * The last path segment of the URI with characters unsafe in a file name replaced.
     */
    private static String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) name = "";
        name = name.replaceAll("[^A-Za-z0-9._ -]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        // An empty result, such as from a URI with no path, becomes "sound".
        return name.length() > 0 ? name : "sound";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until end of stream. Neither stream is closed here; the callers
        // own both.
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Asks the cache service, binding to it from this worker thread, for the downloaded copy of
     * the URI. Null when there is none or the file is gone.
     */
    private String getCachedPath(final String uri) {
        // The one-element array lets the callback store its answer; the latch makes that write
        // visible to this thread after await.
        final String[] path = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        // Service callbacks arrive on the main thread, so this blocking wait works only when
        // called off it, as it is from onHandleIntent.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A binder of another class, or a service the weak reference no longer holds, both
                // give no cached path.
                if (binder instanceof ServiceBinder) {
                    Object service = ((ServiceBinder<?>) binder).serviceReference.get();
                    if (service instanceof AudioCacheService) {
                        AudioCacheService cache = (AudioCacheService) service;
                        if (cache.hasFile(uri)) path[0] = cache.getItemPath(uri);
                    }
                }
                // Counted down on every path, so the wait ends even when nothing is found.
                answered.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                answered.countDown();
            }
        };
        Intent intent = new Intent("com.privotia.tariqhabibLmstNfsy.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // When binding fails no callback will come, so there is no waiting and no unbinding, and
        // the result is null.
        if (bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                // Waits at most 5 seconds; after a timeout path is normally still null, and the
                // item is read from its original source instead.
                answered.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException would otherwise
                // clear.
                Thread.currentThread().interrupt();
            }
            // Unbinds whenever the bind succeeded, including after a timeout.
            unbindService(connection);
        }
        // The path must still name an existing regular file, so a cache entry whose file has gone
        // falls back to the original source.
        return path[0] != null && path[0].length() > 0 && new File(path[0]).isFile() ? path[0] : null;
    }

    /**
     * Restricted to this app's package, with the text under EXTRA_ERROR_MESSAGE.
     */
    private void broadcastError(String message) {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.setPackage(getPackageName());
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }
}
