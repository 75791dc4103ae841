package com.privotia.tariqhabibLmstNfsy;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME and answers LOADED
 * with FILENAME and AUDIO_CACHE. A file that does not exist yet loads as an empty map, so the
 * first run's cache gets a name and is saved later. An unreadable file answers ERROR, and a load
 * cut short by the service stopping answers CANCELLED, both with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        AudioCacheMap map;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }
        if (destroyed) {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.CANCELLED", filename, null);
        } else {
            answer("com.privotia.tariqhabibLmstNfsy.AudioCacheLoader.broadcast.LOADED", filename, map);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void answer(final String action, final String filename, final AudioCacheMap map) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.FILENAME", filename);
        if (map != null) {
            intent.putExtra("com.privotia.tariqhabibLmstNfsy.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intent);
    }
}
