/*
 * Fetches a YouTube video's stream list by posting a JSON request that names an Android client to
 * the player endpoint. Each entry of the response's formats and adaptiveFormats arrays that has a
 * direct url becomes a StreamInfo. extract builds the request and parses the answer, post does the
 * blocking HTTP exchange, addFormats filters the entries, and bestAudio picks from what extract
 * returned. Callers see failures only as IOException, because JSON errors are wrapped.
 */
package com.valvatec.freemusicandrei.extractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks YouTube's player endpoint for a video's streaming data and lists each format it offers
 * with its URL. Runs network I/O: call it off the main thread.
 */
public class YouTubeExtractor {
    private static final String PLAYER_URL = "https://www.youtube.com/youtubei/v1/player";

    /**
     * Throws IOException when the endpoint refuses the video or answers without streaming data.
     */
    public static List<StreamInfo> extract(String videoId) throws IOException {
        try {
            // The request names an Android client, and the code below keeps only the formats whose
            // entries carry a plain url field.
            JSONObject client = new JSONObject().put("clientName", "ANDROID").put("clientVersion", "19.09.37");
            JSONObject body = new JSONObject().put("videoId", videoId)
                    .put("context", new JSONObject().put("client", client));
            JSONObject response = new JSONObject(post(body.toString()));
            // getJSONObject throws JSONException when streamingData is absent, as when the video
            // is refused, and the catch below turns that into IOException.
            JSONObject streamingData = response.getJSONObject("streamingData");
            List<StreamInfo> streams = new ArrayList<>();
            // Muxed formats come first, then adaptive ones; either array may be missing, and
            // optJSONArray then gives null, which addFormats treats as empty.
            addFormats(streams, streamingData.optJSONArray("formats"));
            addFormats(streams, streamingData.optJSONArray("adaptiveFormats"));
            return streams;
        } catch (JSONException e) {
            // Also covers a body that isn't JSON at all, and a listed format that lacks itag or
            // mimeType.
            throw new IOException("No streaming data for " + videoId, e);
        }
    }

    /**
     * The audio-only stream of the highest bitrate, or null when there is none.
     */
    public static StreamInfo bestAudio(List<StreamInfo> streams) {
        // Strict greater-than keeps the first of equal bitrates, so ties go to the earlier stream
        // in extract's order. An empty list, or one with no audio mime type, returns null. For
        // example, audio bitrates 128000 then 160000 pick the second.
        StreamInfo best = null;
        for (StreamInfo stream : streams) {
            if (stream.getFormat().isAudioOnly()
                    && (best == null || stream.getFormat().getBitrate() > best.getFormat().getBitrate())) {
                best = stream;
            }
        }
        return best;
    }

    private static void addFormats(List<StreamInfo> streams, JSONArray formats) throws JSONException {
        if (formats == null) {
            return;
        }
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.getJSONObject(i);
            // Entries without a url field are skipped; a missing bitrate becomes 0 through optInt.
            String url = format.optString("url", "");
            if (!url.isEmpty()) {
                streams.add(new StreamInfo(new StreamFormat(format.getInt("itag"),
                        format.getString("mimeType"), format.optInt("bitrate")), url));
            }
        }
    }

    /**
     * Blocks for the whole round trip and returns the body decoded as UTF-8; any status other than
     * 200 throws before the body is read.
     */
    private static String post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(PLAYER_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the output stream finishes sending the body before getResponseCode waits for
            // the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Player endpoint answered " + code);
            }
            // The bytes are collected whole and decoded once, so a UTF-8 character split across
            // two 4096-byte reads still decodes intact.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    data.write(buffer, 0, read);
                }
            }
            return data.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
