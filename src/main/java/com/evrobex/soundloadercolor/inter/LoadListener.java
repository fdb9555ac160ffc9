package com.evrobex.soundloadercolor.inter;

/**
 * Callbacks for each value found while loading, such as metadata, ids and URLs, plus read errors
 * and progress.
 */
public interface LoadListener {
    void onReaderError();
    void onFoundMetadata(String title, String artist, String album, String defaultCoverUrl);
    void onFoundClientId(String clientId);
    void onFoundPlayerUrl(String playerUrl);
    void onFoundStreamUrl(String streamUrl);
    void onFoundThumbnail(String url);
    void onFoundPlaylistUrl(String gsetLink);
    void setProgressBar(double progress);
}
