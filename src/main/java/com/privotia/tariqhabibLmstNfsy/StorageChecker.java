package com.privotia.tariqhabibLmstNfsy;

import android.os.Environment;

/**
 * The download cache lives on external storage, so it can only be written while that storage is
 * mounted read-write.
 */
public final class StorageChecker {

    private StorageChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads go into the cache, so they are allowed exactly when it is available.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
