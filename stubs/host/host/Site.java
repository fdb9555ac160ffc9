/*
 * Stand-in for the music site that the app reads, which can't be reached from here: an HTTPS server
 * on this machine that serves, on the site's host names, the pages, player, stream, playlist,
 * chunks and covers of the tracks in a folder, built from those files.
 *
 * A track is the folder <tracks>/<artist>/<track>/ holding audio.mp3, tags.txt (the title on its
 * first line, the artist on its second) and, optionally, the cover under the sizes that it has:
 * original.jpg, large.jpg, t500x500.jpg. Its link is https://soundcloud.com/<artist>/<track>.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Site {
    static final int CHUNK_BYTES = 64 * 1024;
    static final String[] COVER_SIZES = {"original", "large", "t500x500"};

    public final String clientId;
    private final Path tracks;
    private final Map<String, Path> byId = new HashMap<>();
    private final HttpsServer server;

    private Site(Path tracks) throws Exception {
        this.tracks = tracks;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder id = new StringBuilder();
        for (byte b : random) id.append(String.format("%02x", b));
        clientId = id.toString();
        try (var artists = Files.list(tracks)) {
            for (Path artist : (Iterable<Path>) artists::iterator) {
                try (var dirs = Files.list(artist)) {
                    dirs.forEach(dir -> byId.put(id(artist.getFileName().toString(), dir.getFileName().toString()), dir));
                }
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the tracks in the folder until stop(). */
    public static Site start(Path tracks) throws Exception {
        return new Site(tracks);
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        String keystore = System.getProperty("site.keystore");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Matcher m;
            if ((host.equals("soundcloud.com") || host.equals("m.soundcloud.com"))
                    && (m = Pattern.compile("/([^/]+)/([^/]+)/?").matcher(path)).matches()
                    && Files.isRegularFile(tracks.resolve(m.group(1)).resolve(m.group(2)).resolve("audio.mp3"))) {
                send(ex, 200, "text/html; charset=utf-8", trackPage(m.group(1), m.group(2)));
            } else if (host.equals("w.soundcloud.com") && path.equals("/player/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Player</title>"
                        + "<script src=\"/player/widget-9-" + clientId.substring(0, 8) + ".js\"></script>"
                        + "</head><body><div id=\"widget\"></div></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("w.soundcloud.com") && path.matches("/player/widget-9-\\w+\\.js")) {
                send(ex, 200, "application/javascript", ("(function(){var u=true,c={client_id:u?\"" + clientId
                        + "\":null};window.widgetConfig=c;})();").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api-v2.soundcloud.com") && (m = Pattern.compile("/media/(\\w+)/stream/hls").matcher(path)).matches()
                    && byId.containsKey(m.group(1))) {
                if (!("client_id=" + clientId).equals(query)) {
                    send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", ("{\"url\":\"https://cf-hls-media.sndcdn.com/playlist/"
                            + m.group(1) + ".m3u8\"}").getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.equals("cf-hls-media.sndcdn.com") && (m = Pattern.compile("/playlist/(\\w+)\\.m3u8").matcher(path)).matches()
                    && byId.containsKey(m.group(1))) {
                send(ex, 200, "application/vnd.apple.mpegurl", playlist(m.group(1)));
            } else if (host.equals("cf-hls-media.sndcdn.com") && (m = Pattern.compile("/media/(\\w+)/(\\d+)\\.mp3").matcher(path)).matches()
                    && byId.containsKey(m.group(1))) {
                byte[] audio = Files.readAllBytes(byId.get(m.group(1)).resolve("audio.mp3"));
                int from = Integer.parseInt(m.group(2)) * CHUNK_BYTES;
                if (from >= audio.length) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "audio/mpeg", java.util.Arrays.copyOfRange(audio, from, Math.min(audio.length, from + CHUNK_BYTES)));
            } else if (host.equals("i1.sndcdn.com") && (m = Pattern.compile("/artworks-(\\w+)-([\\w]+)\\.jpg").matcher(path)).matches()
                    && byId.containsKey(m.group(1)) && List.of(COVER_SIZES).contains(m.group(2))
                    && Files.isRegularFile(byId.get(m.group(1)).resolve(m.group(2) + ".jpg"))) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(byId.get(m.group(1)).resolve(m.group(2) + ".jpg")));
            } else {
                send(ex, 404, "text/html", "<html><body><p>Not found</p></body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The track's id in the site's stream, playlist and cover URLs. */
    public static String id(String artist, String track) {
        // Unlike the real site, whose track ids are decimal numbers it assigns itself, this id
        // comes from the folder names. The hash of "artist/track" is masked to an unsigned 32-bit
        // value and written in lowercase hex, so it has one to eight digits. Two tracks whose
        // strings hash alike get the same id, and byId keeps whichever folder was listed last.
        return Long.toHexString((artist + "/" + track).hashCode() & 0xffffffffL);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private byte[] trackPage(String artist, String track) throws IOException {
        Path dir = tracks.resolve(artist).resolve(track);
        String id = id(artist, track);
        List<String> tags = Files.readAllLines(dir.resolve("tags.txt"), StandardCharsets.UTF_8);
        String title = escape(tags.get(0).trim()), by = escape(tags.get(1).trim());
        boolean cover = false;
        for (String size : COVER_SIZES) cover |= Files.isRegularFile(dir.resolve(size + ".jpg"));
        String player = "https://w.soundcloud.com/player/?url=" + URLEncoder.encode("https://api.soundcloud.com/tracks/" + id, StandardCharsets.UTF_8)
                + "&amp;auto_play=false&amp;show_artwork=true";
        String page = "<!DOCTYPE html><html><head><title>" + title + " by " + by + " | Listen online for free</title>"
                + "<meta property=\"twitter:player\" content=\"" + player + "\">"
                + "</head><body><article>"
                + "<h1 itemprop=\"name\"><a href=\"/" + artist + "/" + track + "\">" + title + "</a> by <a href=\"/" + artist + "\">" + by + "</a></h1>"
                + "<meta itemprop=\"genre\" content=\"\">"
                + (cover ? "<img src=\"https://i1.sndcdn.com/artworks-" + id + "-large.jpg\" alt=\"" + title + "\">" : "")
                + "</article><script>window.__sc_hydration=[{\"hydratable\":\"sound\",\"data\":{\"media\":{\"transcodings\":[{\"url\":\""
                + "https://api-v2.soundcloud.com/media/" + id + "/stream/hls\",\"format\":{\"protocol\":\"hls\",\"mime_type\":\"audio/mpeg\"}}]}}}];</script>"
                + "</body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] playlist(String id) throws IOException {
        long size = Files.size(byId.get(id).resolve("audio.mp3"));
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n");
        for (int i = 0; (long) i * CHUNK_BYTES < size; ++i) {
            long bytes = Math.min(CHUNK_BYTES, size - (long) i * CHUNK_BYTES);
            sb.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n", bytes * 8 / 128000.0));
            sb.append("https://cf-hls-media.sndcdn.com/media/").append(id).append('/').append(i).append(".mp3\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
