/*
 * Resolves a playing track to a catalogue song and downloads its timed lyrics over HTTPS. load
 * first tries a direct detail lookup by the track's song id. When that yields no verified match it
 * falls back to a keyword search, then fetches the lyric payload for the chosen song and hands the
 * text to LyricsModel for parsing. Every network call goes through fetch, which registers its
 * connection on a shared Request so another thread can cancel it mid-flight. parseSongs and
 * aliases turn both response shapes into LyricsModel.Song records.
 */
package com.selnora.xiaokemusicpet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Network lookup and matching of lyrics. */
final class LyricsProvider {
    /**
     * Cap on a buffered response body: 2 * 1024 * 1024 = 2,097,152 bytes; fetch aborts with an
     * IOException once the next chunk would exceed it.
     */
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Outcome of load: message is empty when lyrics were found, lines is empty when none have
     * text, songId is -1 when no song matched, and source names the match path plus any
     * detail-lookup diagnostics.
     */
    record Result(String message, List<LyricsModel.Line> lines, long songId, String source) {}

    /**
     * Cancellation handle shared between the loading thread and a caller; the synchronized methods
     * keep cancel and attach mutually exclusive, so a connection attached right after cancel is
     * still closed.
     */
    static final class Request {
        private volatile HttpsURLConnection connection;
        volatile boolean cancelled;

        /**
         * Sets the flag first, so later fetch checks and attach calls refuse to proceed, then
         * disconnects whatever connection is open to unblock a pending read.
         */
        synchronized void cancel() {
            cancelled = true;
            HttpsURLConnection active = connection;
            if (active != null) active.disconnect();
        }

        /**
         * If cancel already ran, the fresh connection is closed here and the IOException stops
         * fetch before any request is sent.
         */
        synchronized void attach(HttpsURLConnection value) throws IOException {
            if (cancelled) {
                value.disconnect();
                throw new IOException("cancelled");
            }
            connection = value;
        }

        /**
         * Clears the slot only if it still holds this connection, so a finished request cannot
         * erase a newer one.
         */
        synchronized void detach(HttpsURLConnection value) {
            if (connection == value) connection = null;
        }
    }

    static Result load(LyricsModel.Track track, Request request) throws Exception {
        long songId = LyricsModel.songId(track);
        String detailDiagnostics = "";
        List<LyricsModel.Song> songs = Collections.emptyList();
        LyricsModel.Song selected = null;
        String matchPath = "歌名/歌手核对";
        // A positive id enables the direct lookup; otherwise only the search path runs.
        if (songId > 0L) {
            try {
                String ids = encode("[" + songId + "]");
                JSONObject payload = fetch("https://music.163.com/api/song/detail/?ids=" + ids, null, request);
                songs = parseSongs(payload.optJSONArray("songs"));
                selected = LyricsModel.selectById(songs, songId, track);
                matchPath = "歌曲标识核验";
                // The diagnostic defaults to the not-returned note and is replaced by
                // LyricsModel.mismatch's explanation when a row with the same id exists; it only
                // reaches the result if nothing ends up selected.
                detailDiagnostics = "歌曲ID=" + songId + "，详情未返回对应歌曲";
                for (LyricsModel.Song candidate : songs) {
                    if (candidate.id() == songId) {
                        detailDiagnostics = "歌曲ID=" + songId + "，"
                                + LyricsModel.mismatch(candidate, track, false);
                        break;
                    }
                }
            } catch (Exception e) {
                // Cancellation is rethrown so the caller stops; any other detail failure is
                // recorded and the search fallback still runs.
                if (request.cancelled || Thread.currentThread().isInterrupted()) throw e;
                detailDiagnostics = "歌曲ID=" + songId + "，详情请求失败：" + e.getClass().getSimpleName();
            }
        }
        // Search path: title and artist joined by a space go out as a POST form, capped at 30
        // results, and LyricsModel.select picks the match.
        if (selected == null) {
            String query = "s=" + encode(track.title() + " " + track.artist())
                    + "&type=1&limit=30";
            JSONObject payload = fetch("https://music.163.com/api/cloudsearch/pc", query, request);
            JSONObject result = payload.optJSONObject("result");
            songs = parseSongs(result == null ? null : result.optJSONArray("songs"));
            selected = LyricsModel.select(songs, track);
            matchPath = "歌名/歌手核对";
        }
        // On no match, source joins the match path and diagnostics with a full-width semicolon,
        // e.g. if the id lookup threw and search also failed, it is the search label, the
        // separator, then the id and the exception's simple name.
        if (selected == null) return new Result("未找到唯一匹配的歌词", Collections.emptyList(),
                -1L, detailDiagnostics.isEmpty() ? matchPath : matchPath + "；" + detailDiagnostics);

        // lv, kv and tv are all sent as -1, but only the lrc block of the reply is read below.
        String lyricQuery = "id=" + selected.id() + "&lv=-1&kv=-1&tv=-1";
        JSONObject lyricPayload = fetch("https://music.163.com/api/song/lyric?" + lyricQuery,
                null, request);
        JSONObject lrc = lyricPayload.optJSONObject("lrc");
        String lyricText = lrc == null ? "" : lrc.optString("lyric", "");
        List<LyricsModel.Line> lines = LyricsModel.parse(lyricText);
        // Parsed lines that are all blank count as no lyrics, so the caller gets an empty list
        // rather than timestamps without text.
        boolean hasText = lines.stream().anyMatch(line -> !line.text().isEmpty());
        String message = "";
        // The nolyric flag separates instrumental tracks from songs that simply lack lyrics,
        // picking between the two messages.
        if (!hasText) message = lyricPayload.optBoolean("nolyric")
                ? "纯音乐，暂无歌词" : "这首歌暂无歌词";
        return new Result(message, hasText ? lines : Collections.emptyList(),
                selected.id(), matchPath);
    }

    /**
     * Accepts both long field names (artists, album, duration) and short ones (ar, al, dt). Null
     * rows and null artist entries are skipped, missing values default to id -1 and duration 0,
     * and several artists are joined with '/', so A and B become "A/B".
     */
    private static List<LyricsModel.Song> parseSongs(JSONArray rows) {
        List<LyricsModel.Song> result = new ArrayList<>();
        if (rows == null) return result;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject song = rows.optJSONObject(index);
            if (song == null) continue;
            JSONArray artists = song.optJSONArray("artists");
            if (artists == null) artists = song.optJSONArray("ar");
            StringBuilder artist = new StringBuilder();
            if (artists != null) {
                for (int artistIndex = 0; artistIndex < artists.length(); artistIndex++) {
                    JSONObject value = artists.optJSONObject(artistIndex);
                    if (value == null) continue;
                    if (artist.length() > 0) artist.append('/');
                    artist.append(value.optString("name", ""));
                }
            }
            JSONObject album = song.optJSONObject("album");
            if (album == null) album = song.optJSONObject("al");
            result.add(new LyricsModel.Song(song.optLong("id", -1L),
                    song.optString("name", ""), artist.toString(),
                    album == null ? "" : album.optString("name", ""),
                    song.optLong("duration", song.optLong("dt", 0L)),
                    aliases(song)));
        }
        return result;
    }

    /**
     * Collects alternate titles from four array keys in order, plus the single transName string,
     * trimming each and dropping blanks and duplicates, so a title listed under both alia and tns
     * appears once.
     */
    private static List<String> aliases(JSONObject song) {
        List<String> result = new ArrayList<>();
        String[] keys = {"alias", "alia", "transNames", "tns"};
        for (String key : keys) {
            JSONArray values = song.optJSONArray(key);
            if (values == null) continue;
            for (int index = 0; index < values.length(); index++) {
                String value = values.optString(index, "").trim();
                if (!value.isEmpty() && !result.contains(value)) result.add(value);
            }
        }
        String translated = song.optString("transName", "").trim();
        if (!translated.isEmpty() && !result.contains(translated)) result.add(translated);
        return result;
    }

    /**
     * UTF-8 is a standard charset every JVM supports, so the checked exception is wrapped rather
     * than declared; URLEncoder turns spaces into '+'.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Performs one request and returns its JSON body: a GET when form is null, otherwise a POST
     * with the form as a UTF-8 body. Redirects are not followed, a non-200 HTTP status or a JSON
     * code other than 200 throws, and a body without a code field passes.
     */
    private static JSONObject fetch(String url, String form, Request request) throws Exception {
        if (request.cancelled || Thread.currentThread().isInterrupted())
            throw new IOException("cancelled");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Registering before any I/O lets Request.cancel disconnect this connection; if cancel
        // already ran, attach throws here.
        request.attach(connection);
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "XiaoKeMusicPet/" + BuildConfig.VERSION_NAME);
            connection.setRequestProperty("Referer", "https://music.163.com/");
            connection.setRequestProperty("Accept", "application/json");
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                // A fixed length streams the body without buffering it and sends an exact
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP "
                    + connection.getResponseCode());
            try (InputStream raw = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = raw.read(buffer)) != -1) {
                    // Checked once per chunk, so a cancel that lands during a slow download ends
                    // it at the next read.
                    if (request.cancelled || Thread.currentThread().isInterrupted())
                        throw new IOException("cancelled");
                    // Checked before writing, so the buffer never grows past MAX_RESPONSE_BYTES.
                    if (output.size() + read > MAX_RESPONSE_BYTES)
                        throw new IOException("response too large");
                    output.write(buffer, 0, read);
                }
                JSONObject payload = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                int code = payload.optInt("code", 200);
                if (code != 200) throw new IOException("服务返回 " + code);
                return payload;
            }
        } finally {
            // Runs on every exit path; detaching first leaves Request no longer pointing at a
            // connection that is about to be closed.
            request.detach(connection);
            connection.disconnect();
        }
    }
}
