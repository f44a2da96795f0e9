/*
 * Fetches a JSON page of tracks over HTTP and turns its "collection" array into Track objects.
 * getTracksForUrl calls fetchResponse, which adds a client_id parameter taken from GenreList,
 * reads the whole body as text and returns it for parsing. Failures stay inside: a failed fetch or
 * a missing array gives an empty list, and a malformed item is skipped.
 */
package utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valvatec.freemusicandrei.Track;

public class TrackParser {

    private static String fetchResponse(String address) throws IOException {
        BufferedReader br = null;

        // The address must already hold a query string, since the client id is joined with "&"
        // rather than "?".
        String url = address + "&client_id=" + GenreList.clientIds[GenreList.clientIdIndex()];

        // the client id is left out of the log
        Log.d("JsonParser", "url: " + address);

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            // Reading the response code sends the request; for an error status, getInputStream
            // then throws IOException to the caller.
            System.out.println("Response Code: " + urlConnection.getResponseCode());

            BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());

            br = new BufferedReader(new InputStreamReader(bis));

            StringBuffer  fileData = new StringBuffer();
            char[] buf = new char[1024];
            int    numRead=0;
            // Copies the body in 1024-character chunks until read returns -1 at the end of the
            // stream.
            while((numRead=br.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }

            return fileData.toString();

        } finally {
            if (br != null) br.close();
        }
    }

    public ArrayList<Track> getTracksForUrl(String url, int jsonStructure) {

        Log.d("JsonParser", "getTracksForUrl" + " url: \n" + url + "  jsonStructure: " + jsonStructure);

        ArrayList<Track> tracks = new ArrayList<>();


        JSONObject jso = null;
        try {
            jso = new JSONObject(fetchResponse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jso == null) return tracks;


        JSONArray jArray = null;
        try {
            jArray = jso.getJSONArray("collection");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (jArray == null) return tracks;

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jOb = null;
            try {
                jOb = jArray.getJSONObject(i);

                boolean newSTYLE = false;
                // Structures 2 and 3 wrap each item in a "track" object, and their stream URL is
                // built from "uri" plus "/stream"; other values read "stream_url" directly.
                if (jsonStructure == 2 || jsonStructure == 3) {
                    jOb = jOb.getJSONObject("track");
                    newSTYLE = true;
                }

                JSONObject user = jOb.getJSONObject("user");

                Track track = new Track(
                        jOb.getString("title"),
                        jOb.getString("duration"),
                        jOb.getString(newSTYLE ? "uri" : "stream_url")  + (newSTYLE ? "/stream" : ""),
                        jOb.getString("waveform_url"),
                        user.getString("username"),
                        "",
                        user.getString("avatar_url"),
                        jOb.getString("artwork_url"),
                        jOb.getString("permalink_url"),
                        "");

                tracks.add(track);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tracks;
    }
}
