/*
 * Intents are queued by IntentService and handled one at a time on its worker thread in
 * onHandleIntent, which sets the shared volatile field current to a Download for the length of a
 * transfer. onStartCommand and onDestroy run on the main thread and reach that same Download
 * through current, setting its cancelled flag and disconnecting its connection. download does the
 * HTTP work: it follows redirects itself, refuses bad status codes and listed content types, and
 * streams to the part file with throttled progress reports. Once a transfer has started,
 * onHandleIntent sends one closing broadcast, chosen by whether the transfer completed, failed
 * with a message, or was cancelled.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, each with FROM_URI. The body is written to
 * TO_PATH + ".part" and renamed only when complete, so a cancelled or failed download leaves no
 * file. The CANCEL action is handled as soon as it arrives and stops the download under way for
 * its FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * 250 ms between progress broadcasts, counted in System.nanoTime units.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250000000L;
    /**
     * After five followed redirects, a sixth 3xx response ends the loop and is refused as a
     * non-2xx status.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Shared between the worker thread and the main thread; the volatile fields let a cancel made
     * on the main thread be seen by the worker's checks.
     */
    private static class Download {
        final String uri;
        volatile HttpURLConnection connection;
        volatile boolean cancelled;

        Download(String uri) {
            this.uri = uri;
        }

        /**
         * The flag is set before the connection is read, so the worker throws at its next check
         * even when no connection has been stored yet.
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection current = connection;
            if (current != null) {
                // Disconnecting ends a read that is blocked on the network; it may touch the
                // socket, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        current.disconnect();
                    }
                }).start();
            }
        }
    }

    /**
     * Null while no transfer runs; main-thread readers copy it to a local so it cannot change
     * between their null check and their use.
     */
    private volatile Download current;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onHandleIntent would only reach it after the running
        // download ends; it is still passed to super, and onHandleIntent skips it because it has
        // an action.
        if (intent != null && "com.privotia.tariqhabibLmstNfsy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final Download download = current;
            // A cancel for any other uri does nothing, and queued requests for that uri are not
            // removed.
            if (download != null && download.uri.equals(intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI"))) {
                download.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets the worker stop its read and clean up its part file.
        final Download download = current;
        if (download != null) {
            download.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action, so any intent that has one, CANCEL included, is
        // skipped.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String uri = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI");
        final String path = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH");
        // Without a uri there is nothing to tag a broadcast with, so it returns silently; a
        // missing path instead gives ERROR with a null message.
        if (uri == null || uri.length() == 0) {
            return;
        }
        if (path == null || path.length() == 0) {
            broadcastError(uri, null);
            return;
        }
        final File target = new File(path);
        final boolean autoplay = intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", false);
        if (!intent.getBooleanExtra("com.privotia.tariqhabibLmstNfsy.extra.OVERWRITE", false) && target.exists()) {
            // Only complete downloads are renamed into place, so an existing file is a finished one.
            broadcastDownloaded(uri, path, autoplay);
            return;
        }
        final Download download = new Download(uri);
        // Set before the DOWNLOADING broadcast, so a cancel sent in reply to it finds this
        // download.
        current = download;
        final File part = new File(path + ".part");
        boolean complete = false;
        String error = null;
        try {
            sendBroadcast(broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADING"), uri)
                    .putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path));
            download(download, intent, target, part);
            complete = true;
        } catch (RefusedException e) {
            error = e.getMessage();
        } catch (IOException | RuntimeException e) {
            // After a cancel, the thrown exception comes from the disconnect or the cancelled
            // check, so error stays null and the CANCELLED branch is taken.
            if (!download.cancelled) {
                error = getString(R.string.download_error_failed, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        } finally {
            final HttpURLConnection connection = download.connection;
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this only removes what
            // a failed or cancelled transfer left.
            part.delete();
            current = null;
        }
        if (complete) {
            broadcastDownloaded(uri, path, autoplay);
        } else if (error != null) {
            broadcastError(uri, error);
        } else {
            sendBroadcast(broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.CANCELLED"), uri));
        }
    }

    /**
     * Its message is already user-facing text and is sent as is, not wrapped in
     * download_error_failed.
     */
    private static class RefusedException extends IOException {
        RefusedException(String message) {
            super(message);
        }
    }

    private void download(final Download download, final Intent intent, final File target, final File part) throws IOException {
        final String accept = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.ACCEPT_HEADER");
        final ArrayList<String> refusedTypes = intent.getStringArrayListExtra("com.privotia.tariqhabibLmstNfsy.extra.UNACCEPTABLE_MIME_TYPES");
        URL url = new URL(download.uri);
        HttpURLConnection connection;
        int code;
        int redirects = 0;
        while (true) {
            // The connection is stored before the flag is checked: a cancel made after the store
            // disconnects it, and one made before the store is caught by the check.
            connection = (HttpURLConnection) url.openConnection();
            download.connection = connection;
            if (download.cancelled) {
                throw new IOException("cancelled");
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            code = connection.getResponseCode();
            // HttpURLConnection does not follow a redirect to another protocol, such as http to
            // https, which podcast hosts often send.
            final String location = connection.getHeaderField("Location");
            // The Location is resolved against the current URL, so relative redirects work; a 3xx
            // with no Location is refused as a non-2xx status.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                redirects++;
                url = new URL(url, location);
                connection.disconnect();
                continue;
            }
            break;
        }
        if (code < 200 || code >= 300) {
            throw new RefusedException(getString(R.string.download_error_http, code,
                    connection.getResponseMessage() != null ? connection.getResponseMessage() : ""));
        }
        String type = connection.getContentType();
        if (type != null && refusedTypes != null) {
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is compared.
            type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            for (String refused : refusedTypes) {
                if (type.equalsIgnoreCase(refused)) {
                    throw new RefusedException(getString(R.string.download_error_mime_type, type));
                }
            }
        }
        long total = 0;
        try {
            // A missing header makes parseLong throw NumberFormatException; a negative length is
            // clamped to 0.
            total = Math.max(Long.parseLong(connection.getHeaderField("Content-Length")), 0);
        } catch (NumberFormatException e) {
            // No length: the size is unknown, which TOTAL_BYTES 0 says.
        }
        final File folder = target.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        long done = 0;
        final InputStream in = connection.getInputStream();
        // Both streams close in the finally block even when a cancel throws mid-copy.
        final OutputStream out = new FileOutputStream(part);
        try {
            final byte[] buffer = new byte[16384];
            // Starting at now makes the first chunk report at once. The difference test stays
            // correct if nanoTime wraps.
            long nextReport = System.nanoTime();
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (download.cancelled) {
                    throw new IOException("cancelled");
                }
                out.write(buffer, 0, count);
                done += count;
                final long now = System.nanoTime();
                if (now - nextReport >= 0) {
                    broadcastProgress(download.uri, done, total);
                    nextReport = now + PROGRESS_INTERVAL_NANOS;
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // A disconnect can end the read loop as if the stream were finished, so this check keeps a
        // truncated part file from being renamed.
        if (download.cancelled) {
            throw new IOException("cancelled");
        }
        // Skipped when the length is unknown; with total 1000 and done 800 the transfer is refused
        // as incomplete.
        if (total > 0 && done < total) {
            throw new RefusedException(getString(R.string.download_error_incomplete));
        }
        // Reported again because the throttle may have skipped the last chunk, so listeners see
        // the final count.
        broadcastProgress(download.uri, done, total);
        // The old target is deleted first because File.renameTo is not guaranteed to replace an
        // existing file.
        if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
            throw new IOException("Unable to write " + target.getPath());
        }
    }

    private Intent broadcast(final Intent intent, final String uri) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FROM_URI", uri);
        return intent;
    }

    private void broadcastProgress(final String uri, final long progressBytes, final long totalBytes) {
        Intent intent = broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.PROGRESS"), uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        Intent intent = broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.DOWNLOADED"), uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.TO_PATH", path);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(final String uri, final String message) {
        Intent intent = broadcast(new Intent("com.privotia.tariqhabibLmstNfsy.FileDownloader.broadcast.ERROR"), uri);
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
