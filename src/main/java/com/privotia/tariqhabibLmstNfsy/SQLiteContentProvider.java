/*
 * Abstract content-provider base whose ThreadLocal gives each calling thread its own Boolean.
 */
package com.privotia.tariqhabibLmstNfsy;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
