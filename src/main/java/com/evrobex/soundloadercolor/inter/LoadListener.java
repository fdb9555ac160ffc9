/*
 * Callbacks a reader uses to report an error, found metadata, client id, player, stream, thumbnail
 * and playlist URLs, and progress.
 */
package com.evrobex.soundloadercolor.inter;

public interface LoadListener {
    void onReaderError();
    void onFoundMetadata(String title, String songTitle, String artist, String album);
    void onFoundClientId(String clientId);
    void onFoundPlayerUrl(String playerUrl);
    void onFoundStreamUrl(String streamUrl);
    void onFoundThumbnail(String url);
    void onFoundPlaylistUrl(String playlistUrl);
    void setProgressBar(double percentage);
}
