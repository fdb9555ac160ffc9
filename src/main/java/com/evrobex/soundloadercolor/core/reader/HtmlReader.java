/*
 * Scrapes a track's share page and the stream JSON for the values needed to download it, and hands
 * each one to a LoadListener. Load.run fetches the page with Jsoup on the calling thread, then
 * reports the metadata, stream url, thumbnail url and player url in that order. extractClientId
 * reads the client id out of a string the caller supplies. FetchPlaylistUrl builds the full stream
 * url from the stream url and client id already stored in PrefsManager, so both must be saved
 * before it is constructed, and it fetches the playlist url on a thread of its own. Caught
 * connection and null-pointer failures are reported through onReaderError rather than thrown.
 */
package com.evrobex.soundloadercolor.core.reader;

import android.util.Log;

import com.evrobex.soundloadercolor.core.manager.PrefsManager;
import com.evrobex.soundloadercolor.core.manager.SafetyManager;
import com.evrobex.soundloadercolor.inter.LoadListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class is our html parser.
 * This is where we extract the client id, stream url, playlist url, thumbnail, player url and metadata.
 */
public final class HtmlReader {
    private static final String TAG = HtmlReader.class.getName();

    private static final String SOUP_SELECT_TWITTER_PLAYER = "meta[property*=twitter:player]";

    // JavaScript that returns the page html prefixed with 'MVX'
    public static final String JS_EXTRACT_HTML = "'MVX'+document.documentElement.innerHTML;";

    private static final String BASE_THUMBNAIL_URL = "i1.sndcdn.com/art";
    private static final String BASE_THUMBNAIL_URL_ALT = "i1.sndcdn.com/a";

    /**
     * Found with contains and then skipped by OFFSET_CLIENT_ID, which is one more than this flag's
     * 12 characters.
     */
    private static final String FLAG_CLIENT_ID = "client_id:u?";
    private static final String FLAG_FILE_NAME = "aria-label=";
    private static final String FLAG_FILE_NAME_ALT = "title\\\"";
    private static final String FLAG_STREAM_URL = "transcodings";

    private static final int OFFSET_HTTPS = 8; // 'https://'.length()
    /**
     * Skips the 12 flag characters plus the one character after them. For "client_id:u?\"abc\"",
     * the id read up to the next double quote is "abc".
     */
    private static final int OFFSET_CLIENT_ID = 13;

    /**
     * This will call the full stream url and extract the playlist url
     */
    public static class FetchPlaylistUrl implements Runnable {
        /**
         * Not final because run() trims extra queries from it before connecting.
         */
        private String fullStreamUrl;
        private final LoadListener listener;

        public FetchPlaylistUrl(PrefsManager prefsManager, LoadListener loadListener) {
            // The stored values are read once, here, so changes made to PrefsManager after
            // construction are not seen by run().
            fullStreamUrl = SafetyManager.formatFullStreamUrl(prefsManager.getStreamUrl(), prefsManager.getClientId());
            listener = loadListener;
        }

        @Override
        public void run() {
            Log.i(TAG, "Fetching playlist url...");
            // run() returns at once, and the listener callbacks arrive on this background thread
            // rather than on the caller's thread.
            new Thread(() -> {
                try {
                    // Keep only the first query in the stream url
                    while (fullStreamUrl.indexOf(SafetyManager.FLAG_START_QUERY) != fullStreamUrl.lastIndexOf(SafetyManager.FLAG_START_QUERY)) {
                        // Remove the last query
                        fullStreamUrl = fullStreamUrl.substring(0, fullStreamUrl.lastIndexOf(SafetyManager.FLAG_START_QUERY));
                    }

                    URL url = new URL(fullStreamUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // The whole response body is read into memory before anything is searched.
                    urlConnection.connect();

                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    String jsonStr = stringBuilder.toString();
                    urlConnection.disconnect();
                    inputStream.close();
                    bufferedReader.close();

                    if (jsonStr.contains(SafetyManager.PROTOCOL_HTTPS)) {
                        // Cut the url at its closing quote
                        String downloadUrl = jsonStr.substring(jsonStr.indexOf(SafetyManager.PROTOCOL_HTTPS));
                        downloadUrl = downloadUrl.substring(0, downloadUrl.indexOf('"'));

                        if (downloadUrl.endsWith("/") || downloadUrl.endsWith("\\")) {
                            downloadUrl = downloadUrl.substring(0, downloadUrl.length() - 1);
                        }

                        Log.i(TAG, "playlist url: " + downloadUrl);
                        listener.onFoundPlaylistUrl(downloadUrl);
                    } else {
                        Log.e(TAG, "missing url!");
                        listener.onReaderError();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error: Connection Failed");
                    e.printStackTrace();
                    listener.onReaderError();
                } catch (NullPointerException e) {
                    Log.e(TAG, "Error: null pointer!");
                    e.printStackTrace();
                    listener.onReaderError();
                }
            }).start();
        }
    }

    /**
     * Loads the share page and extracts the metadata, stream url, thumbnail url and player url
     */
    public static class Load implements Runnable {
        private final String url;
        private final LoadListener listener;

        public Load(String shareUrl, LoadListener loadListener) {
            url = shareUrl;
            listener = loadListener;
        }

        @Override
        public void run() {
            try {
                // Our html parser
                Log.i(TAG, "JSoup connecting to: " + url);
                // Blocks until the page, after any redirects, has been downloaded, so Load must
                // not be run on the main thread.
                Document doc = Jsoup.connect(url).followRedirects(true).get();
                String title = doc.title();
                String html = doc.body().html().trim();
                String header;
                // When there is no "<h1", headerStart is -1; that case and the case of no "<meta"
                // after it are both turned away below.
                int headerStart = html.indexOf("<h1"), headerEnd = html.indexOf("<meta", headerStart);

                if (headerStart != -1 && headerEnd != -1) {
                    // The header spans from the first "<h1" to the first "<meta" after it. A body
                    // without such a header is no track page.
                    header = html.substring(headerStart, headerEnd);
                } else {
                    listener.onReaderError();
                    return;
                }

                Log.i(TAG, "page title: " + title);
                Log.i(TAG, "page HTML: " + html);
                Log.i(TAG, "header: " + header);

                // The song title is the text of the first link in the header, and the artist the
                // text of the last one. With a single link both are the same. Only "&amp;" is
                // decoded; other entities stay escaped.
                String songTitle = header.substring(header.indexOf(">", header.indexOf("<a")) + 1, header.indexOf("</a"));
                if (songTitle.contains("&amp;")) {
                    songTitle = songTitle.replace("&amp;", "&"); // JSoup escapes '&' as '&amp;'
                }
                Log.i(TAG, "song title: " + songTitle);

                // The artist is taken from the last link and its closing tag, so with a single
                // link in the header it equals the song title.
                String artist = header.substring(header.indexOf(">", header.lastIndexOf("<a")) + 1, header.lastIndexOf("</a"));
                Log.i(TAG, "artist: " + artist);

                // The album title is always reported as empty.
                String albumTitle = "";
                Log.i(TAG, "album title: " + albumTitle);

                // The page title is cut at its first '|' and then cleaned. For example, "Song by
                // Artist | Listen" becomes "SongbyArtist".
                if (title.contains("|")) {
                    title = title.substring(0, title.indexOf("|"));
                }
                title = SafetyManager.rmSensitiveChars(title);
                Log.i(TAG, "filename: " + title);

                // Metadata is reported before the stream url is searched, so the listener already
                // has it even if a later step reports an error.
                listener.onFoundMetadata(title, songTitle, artist, albumTitle);

                // Now for the stream url
                if (html.contains(FLAG_STREAM_URL)) {
                    // The stream url is the first "https" after the first "transcodings", up to
                    // the next double quote.
                    String streamUrl = html.substring(html.indexOf(FLAG_STREAM_URL));

                    if (streamUrl.contains("https")) {
                        streamUrl = streamUrl.substring(streamUrl.indexOf("https"));
                        streamUrl = streamUrl.substring(0, streamUrl.indexOf('"'));

                        // Remove slashes at the end of url
                        if (streamUrl.endsWith("/") || streamUrl.endsWith("\\")) {
                            streamUrl = streamUrl.substring(0, streamUrl.length() - 1);
                        }

                        listener.onFoundStreamUrl(streamUrl);
                    } else {
                        Log.e(TAG, "Missing stream url!");
                        listener.onReaderError();
                    }
                } else {
                    Log.e(TAG, "Missing stream flag!");

                    // Dump the page html in chunks of 888 chars
                    int lines = html.length() / 888;
                    for (int i = 0; i <= lines; ++i) {
                        int startLine = i * 888;
                        int endLine = Math.min((i + 1) * 888, html.length());

                        Log.w(TAG, html.substring(startLine, endLine));
                    }
                }

                // Now for the thumbnail url
                if (html.contains(BASE_THUMBNAIL_URL) || html.contains(BASE_THUMBNAIL_URL_ALT)) {
                    int i;
                    // The alternative base is a prefix of the main one, so the alternative is used
                    // only when no "i1.sndcdn.com/art" appears anywhere. In either case the last
                    // match on the page wins.
                    if (html.contains(BASE_THUMBNAIL_URL)) {
                        i = html.lastIndexOf(BASE_THUMBNAIL_URL);
                    } else {
                        i = html.lastIndexOf(BASE_THUMBNAIL_URL_ALT);
                    }

                    i -= OFFSET_HTTPS;

                    // From here on, html holds only the thumbnail url and no longer the page. The
                    // player lookup below reads doc instead.
                    html = html.substring(i);
                    html = html.substring(0, html.indexOf('"'));

                    // Remove slashes at the end of url
                    if (html.endsWith("/") || html.endsWith("\\")) {
                        html = html.substring(0, html.length() - 1);
                    }

                    String thumbnailUrl = html;

                    listener.onFoundThumbnail(thumbnailUrl);
                } else {
                    Log.w(TAG, "Missing artwork url!");
                    listener.onFoundThumbnail("");
                }

                // Collects the meta tags whose property contains "twitter:player".
                Elements players = new Elements();
                players.addAll(doc.select(SOUP_SELECT_TWITTER_PLAYER));

                String playerUrl = extractPlayerUrl(players);

                // Even after earlier error calls, the listener can still receive onFoundPlayerUrl
                // here, and a missing player url adds a further onReaderError.
                if (playerUrl == null || playerUrl.isEmpty()) {
                    listener.onReaderError();
                } else {
                    Log.i(TAG, "success! player url: " + playerUrl);
                    listener.onFoundPlayerUrl(playerUrl);
                }
            } catch (IOException e) {
                Log.e(TAG, "JSoup Error: Connection Failed");
                e.printStackTrace();
                listener.onReaderError();
            } catch (NullPointerException e) {
                Log.e(TAG, "Edge Error: doc == null");
                e.printStackTrace();
                listener.onReaderError();
            }
        }
    }

    /**
     * Runs synchronously and calls the listener on the caller's thread. Only the first occurrence
     * of the flag in str is used.
     */
    public static void extractClientId(String str, LoadListener listener) {
        Log.i(TAG, "extractClientId()");

        if (str.contains(FLAG_CLIENT_ID)) {
            str = str.substring(str.indexOf(FLAG_CLIENT_ID)); // We use client_id as a flag!
            str = str.substring(OFFSET_CLIENT_ID);
            str = str.substring(0, str.indexOf('"'));

            String clientId = str;

            // Remove slashes at the end of the id
            if (clientId.endsWith("/") || clientId.endsWith("\\")) {
                clientId = clientId.substring(0, clientId.length() - 1);
            }

            listener.onFoundClientId(clientId);
        } else {
            Log.e(TAG, "Client id missing!");
            listener.onReaderError();
        }
    }

    /**
     * Returns the content of the first element whose content contains "soundcloud.com/player", or
     * null when no element matches or the list is empty.
     */
    private static String extractPlayerUrl(Elements elements) {
        String playerUrl = null;
        String soundCloudStr = "soundcloud.com/player";

        Element element;

        for (int i = 0; i < elements.size(); ++i) {
            element = elements.get(i);
            if (element.hasAttr("content") && element.attr("content").contains(soundCloudStr)) {
                playerUrl = element.attr("content");
                Log.i(TAG, "Found player url: " + playerUrl);

                return playerUrl;
            }
        }

        Log.e(TAG, "Couldn't find player url");

        return null;
    }
}
