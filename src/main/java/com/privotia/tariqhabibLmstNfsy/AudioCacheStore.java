package com.privotia.tariqhabibLmstNfsy;

/**
 * The download cache's index: one CacheItem per audio uri. Setters create the entry for an unknown
 * uri; getters answer the empty values ("", -1, NONE, false) for one.
 */
public interface AudioCacheStore {

    interface CacheListener {
        void onStateChanged(String uri, CacheItem.State state);
    }

    void setCacheListener(CacheListener listener);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    void setItemState(String uri, CacheItem.State state);

    void setItemStateAndPosition(String uri, int position, CacheItem.State state);

    void setItemPosition(String uri, int position);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    boolean hasFile(String uri);

    int getItemPosition(String uri);

    CacheItem.State getItemState(String uri);

    String getItemPath(String uri);

    String getItemAlias(String uri);

    String generatePath(String uri);
}
