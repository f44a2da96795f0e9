/*
 * Serves every host from one fixed catalogue rather than live data, so the same request gets the
 * same answer between runs. handle routes each request by Host header and path. Data API requests
 * need a key and SoundCloud requests a client_id, and any other host or path gets 404. Media is
 * generated on request: each track's thumbnail is one flat colour, and its audio is a five-second
 * sine tone whose pitch rises with the track's place in the catalogue.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be reached here: one HTTPS server on
 * 127.0.0.1:443 answering, from the catalogue in stubs/catalogue.tsv, for www.googleapis.com
 * (YouTube Data API v3 search and videos), i.ytimg.com (thumbnails), www.youtube.com (the player
 * endpoint and the audio streams it lists) and api.soundcloud.com (search, genre charts, streams).
 * The JVM reaches it through the hosts file and trust store that build/android.sh writes.
 */
public final class StandIn implements HttpHandler {
    private static final int SECONDS_OF_AUDIO = 5;
    /** Audio sent at once; the rest follows at the pace it plays, as over a slow network. */
    private static final int SECONDS_AT_ONCE = 3;

    /** Videos taken down since search indexed them: search still lists them, videos by id leaves them out. */
    private static final Set<String> takenDown = Collections.synchronizedSet(new HashSet<String>());

    private final Catalogue catalogue;

    /** Takes a video down, or puts it back; only a test's own call does. */
    public static void setTakenDown(String videoId, boolean down) {
        if (down) {
            takenDown.add(videoId);
        } else {
            takenDown.remove(videoId);
        }
    }

    private StandIn(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.running") != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new StandIn(new Catalogue("stubs/catalogue.tsv")));
        ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(threads);
        server.start();
        System.setProperty("standin.running", "true");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("www.googleapis.com") && path.startsWith("/youtube/v3/")) {
                dataApi(exchange, path.substring("/youtube/v3/".length()), query);
            } else if (host.equals("i.ytimg.com") && path.matches("/vi/[^/]+/default\\.jpg")) {
                Catalogue.Item item = catalogue.byVideoId(path.split("/")[2]);
                if (item == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    // The image is sent as PNG with an image/png type although the path names a
                    // .jpg file, where the real thumbnail host sends JPEG.
                    send(exchange, 200, "image/png", thumbnail(item));
                }
            } else if (host.equals("www.youtube.com") && path.equals("/youtubei/v1/player")) {
                player(exchange);
            } else if (host.equals("www.youtube.com") && path.startsWith("/stream/")) {
                Catalogue.Item item = catalogue.byVideoId(path.substring("/stream/".length()));
                String itag = query.get("itag");
                int rate = "140".equals(itag) ? 16000 : "139".equals(itag) ? 8000 : 0;
                if (item == null || rate == 0) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    stream(exchange, wav(item, rate), rate * 2);
                }
            } else if (host.equals("api.soundcloud.com")) {
                soundCloud(exchange, path, query);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void dataApi(HttpExchange exchange, String resource, Map<String, String> query) throws IOException {
        if (query.get("key") == null || query.get("key").isEmpty()) {
            JsonObject reason = new JsonObject();
            reason.addProperty("message", "The request is missing a valid API key.");
            reason.addProperty("domain", "global");
            reason.addProperty("reason", "forbidden");
            JsonArray errors = new JsonArray();
            errors.add(reason);
            JsonObject error = new JsonObject();
            error.addProperty("code", 403);
            error.addProperty("message", "The request is missing a valid API key.");
            error.add("errors", errors);
            error.addProperty("status", "PERMISSION_DENIED");
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(exchange, 403, body);
            return;
        }
        // maxResults is not capped here, where the Data API refuses values above 50.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        String part = query.containsKey("part") ? query.get("part") : "";
        JsonArray items = new JsonArray();
        JsonObject answer = new JsonObject();
        if (resource.equals("search")) {
            answer.addProperty("kind", "youtube#searchListResponse");
            for (Catalogue.Item item : catalogue.search(query.get("q"), max)) {
                JsonObject id = new JsonObject();
                id.addProperty("kind", "youtube#video");
                id.addProperty("videoId", item.videoId);
                JsonObject result = new JsonObject();
                result.addProperty("kind", "youtube#searchResult");
                result.add("id", id);
                if (part.contains("snippet")) {
                    result.add("snippet", snippet(item));
                }
                items.add(result);
            }
        } else if (resource.equals("videos")) {
            answer.addProperty("kind", "youtube#videoListResponse");
            if (query.containsKey("id")) {
                for (String id : query.get("id").split(",")) {
                    Catalogue.Item item = catalogue.byVideoId(id);
                    if (item != null && !takenDown.contains(id)) {
                        items.add(video(item, part));
                    }
                }
            } else if ("mostPopular".equals(query.get("chart"))) {
                for (Catalogue.Item item : catalogue.mostPopular(query.get("regionCode"), max)) {
                    items.add(video(item, part));
                }
            }
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer.add("items", items);
        sendJson(exchange, 200, Fields.filter(answer, query.get("fields")));
    }

    private static JsonObject snippet(Catalogue.Item item) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", thumbnailUrl(item));
        thumbnail.addProperty("width", 120);
        thumbnail.addProperty("height", 90);
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("default", thumbnail);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", item.title);
        snippet.addProperty("channelTitle", item.channel);
        snippet.add("thumbnails", thumbnails);
        return snippet;
    }

    private static String thumbnailUrl(Catalogue.Item item) {
        return "https://i.ytimg.com/vi/" + item.videoId + "/default.jpg";
    }

    private static JsonObject video(Catalogue.Item item, String part) {
        JsonObject video = new JsonObject();
        video.addProperty("kind", "youtube#video");
        video.addProperty("id", item.videoId);
        if (part.contains("snippet")) {
            video.add("snippet", snippet(item));
        }
        if (part.contains("contentDetails")) {
            JsonObject details = new JsonObject();
            details.addProperty("duration", item.duration);
            video.add("contentDetails", details);
        }
        return video;
    }

    /** The player endpoint: the streaming data of a known video, or why it can't be played. */
    private void player(HttpExchange exchange) throws IOException {
        JsonObject request = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement videoId = request.get("videoId");
        Catalogue.Item item = videoId == null ? null : catalogue.byVideoId(videoId.getAsString());
        JsonObject status = new JsonObject();
        JsonObject answer = new JsonObject();
        answer.add("playabilityStatus", status);
        if (item == null) {
            status.addProperty("status", "ERROR");
            status.addProperty("reason", "Video unavailable");
            sendJson(exchange, 200, answer);
            return;
        }
        status.addProperty("status", "OK");
        JsonObject details = new JsonObject();
        details.addProperty("videoId", item.videoId);
        details.addProperty("title", item.title);
        details.addProperty("author", item.channel);
        // The length is always five seconds, the length of the generated tone, whatever the
        // catalogue lists for the video; contentDetails and SoundCloud durations still give the
        // catalogue length.
        details.addProperty("lengthSeconds", String.valueOf(SECONDS_OF_AUDIO));
        answer.add("videoDetails", details);
        JsonArray formats = new JsonArray();
        formats.add(format(item, 139, 8000));
        formats.add(format(item, 140, 16000));
        JsonObject streamingData = new JsonObject();
        streamingData.add("adaptiveFormats", formats);
        answer.add("streamingData", streamingData);
        sendJson(exchange, 200, answer);
    }

    private static JsonObject format(Catalogue.Item item, int itag, int rate) {
        JsonObject format = new JsonObject();
        format.addProperty("itag", itag);
        // Both listed formats are uncompressed WAV at 8 or 16 kHz, where the real itags 139 and
        // 140 name AAC audio in MP4. The bitrate is the rate times 16 bits, so 16000 Hz gives
        // 256000.
        format.addProperty("mimeType", "audio/wav");
        format.addProperty("bitrate", rate * 16);
        format.addProperty("url", "https://www.youtube.com/stream/" + item.videoId + "?itag=" + itag);
        return format;
    }

    private void soundCloud(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (query.get("client_id") == null || query.get("client_id").isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("error_message", "401 - Unauthorized");
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject body = new JsonObject();
            body.add("errors", errors);
            sendJson(exchange, 401, body);
            return;
        }
        int max = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 50;
        JsonArray collection = new JsonArray();
        if (path.equals("/search/sounds.json")) {
            for (Catalogue.Item item : catalogue.search(query.get("q"), max)) {
                collection.add(soundCloudTrack(item));
            }
        } else if (path.equals("/charts") && query.containsKey("genre")) {
            String genre = query.get("genre");
            for (Catalogue.Item item : catalogue.genre(genre.substring(genre.lastIndexOf(':') + 1), max)) {
                JsonObject entry = new JsonObject();
                entry.add("track", soundCloudTrack(item));
                collection.add(entry);
            }
        } else if (path.matches("/tracks/\\d+/stream")) {
            Catalogue.Item item = catalogue.byTrackId(Long.parseLong(path.split("/")[2]));
            if (item == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                stream(exchange, wav(item, 16000), 16000 * 2);
            }
            return;
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("collection", collection);
        sendJson(exchange, 200, answer);
    }

    private static JsonObject soundCloudTrack(Catalogue.Item item) {
        String uri = "https://api.soundcloud.com/tracks/" + item.trackId();
        JsonObject user = new JsonObject();
        user.addProperty("username", item.channel);
        user.addProperty("avatar_url", thumbnailUrl(item));
        JsonObject track = new JsonObject();
        track.addProperty("id", item.trackId());
        track.addProperty("title", item.title);
        track.addProperty("duration", item.durationMillis());
        track.addProperty("uri", uri);
        track.addProperty("stream_url", uri + "/stream");
        // This server answers the waveform URL with 404, because under /tracks it serves only the
        // stream path.
        track.addProperty("waveform_url", uri + "/waveform");
        track.addProperty("artwork_url", thumbnailUrl(item));
        track.addProperty("permalink_url", "https://soundcloud.com/" + slug(item.channel) + "/" + slug(item.title));
        track.add("user", user);
        return track;
    }

    private static String slug(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    /** A 120x90 image in a colour of the track's own. */
    private static byte[] thumbnail(Catalogue.Item item) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(item.number / 20f, 0.6f, 0.8f);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A few seconds of a tone of the track's own, as 16-bit mono PCM in a WAV file. */
    private static byte[] wav(Catalogue.Item item, int rate) {
        int samples = rate * SECONDS_OF_AUDIO;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double frequency = 220 + 20 * item.number;
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.array();
    }

    /** Sends a WAV file, the first seconds at once and the rest at bytesPerSecond. */
    private static void stream(HttpExchange exchange, byte[] wav, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = Math.min(wav.length, 44 + SECONDS_AT_ONCE * bytesPerSecond);
            out.write(wav, 0, sent);
            out.flush();
            while (sent < wav.length) {
                Thread.sleep(250);
                int chunk = Math.min(wav.length - sent, bytesPerSecond / 4);
                out.write(wav, sent, chunk);
                out.flush();
                sent += chunk;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
