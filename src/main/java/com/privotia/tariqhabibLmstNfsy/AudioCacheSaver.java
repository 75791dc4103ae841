package com.privotia.tariqhabibLmstNfsy;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, one request at a time, and
 * answers SAVED, CANCELLED (the service was stopped during the write, which leaves the old file)
 * or ERROR, each with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.privotia.tariqhabibLmstNfsy.extra.AUDIO_CACHE");
        if (filename == null || filename.length() == 0 || map == null) {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        DataOutputStream out = null;
        try {
            final String tempName = filename + ".tmp";
            final FileOutputStream stream = openFileOutput(tempName, MODE_PRIVATE);
            out = new DataOutputStream(new BufferedOutputStream(stream));
            map.write(out);
            out.flush();
            stream.getFD().sync();
            out.close();
            out = null;
            // The map is written aside and renamed over the old file, so a failed or cancelled
            // save keeps the last complete one.
            final File temp = getFileStreamPath(tempName);
            if (destroyed) {
                temp.delete();
                answer("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.CANCELLED", filename);
            } else if (temp.renameTo(getFileStreamPath(filename))) {
                answer("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.SAVED", filename);
            } else {
                temp.delete();
                answer("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.ERROR", filename);
            }
        } catch (IOException | IllegalArgumentException e) {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheSaver.broadcast.ERROR", filename);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void answer(final String action, final String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
