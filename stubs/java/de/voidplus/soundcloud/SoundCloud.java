// Stand-in for the SoundCloud Java library's client (de.voidplus.soundcloud); base URL from -Dsoundcloud.api.url.
package de.voidplus.soundcloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloud {
    public static final String API_URL_PROPERTY = "soundcloud.api.url";

    private final String clientId;

    public SoundCloud(String clientId, String clientSecret) {
        this.clientId = clientId;
    }

    /** The tracks whose titles match, or null when none match or the request fails. */
    public ArrayList<Track> findTrack(String title) {
        try {
            String body = get("/tracks.json?q=" + URLEncoder.encode(title, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(clientId, "UTF-8"));
            if (body == null) {
                return null;
            }
            JSONArray array = new JSONArray(body);
            ArrayList<Track> tracks = new ArrayList<Track>();
            for (int i = 0; i < array.length(); i++) {
                tracks.add(toTrack(array.getJSONObject(i)));
            }
            return tracks.isEmpty() ? null : tracks;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The track with this id, or null when it is unknown or the request fails. */
    public Track getTrack(Integer id) {
        try {
            String body = get("/tracks/" + id + ".json?client_id=" + URLEncoder.encode(clientId, "UTF-8"));
            return body == null ? null : toTrack(new JSONObject(body));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private Track toTrack(JSONObject json) throws JSONException {
        Track track = new Track();
        track.id = json.getInt("id");
        track.title = text(json, "title");
        track.duration = json.isNull("duration") ? null : Integer.valueOf(json.getInt("duration"));
        track.streamable = json.optBoolean("streamable", false);
        track.streamUrl = text(json, "stream_url");
        track.waveformUrl = text(json, "waveform_url");
        track.clientId = clientId;
        return track;
    }

    private static String text(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /** The body of a 200 response, or null for any other status. */
    private static String get(String pathAndQuery) throws IOException {
        String base = System.getProperty(API_URL_PROPERTY, "https://api.soundcloud.com");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
