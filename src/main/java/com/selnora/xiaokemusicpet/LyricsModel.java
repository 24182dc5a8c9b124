/*
 * Parses timestamped lyric text into time-sorted lines, picks the current and next lyric for a
 * playback position, and decides whether a catalogue song record corresponds to the playing track.
 * Lyrics are parsed once with parse, then pairAt is called repeatedly with a position extrapolated
 * by position(). Song matching compares titles, artists and albums after normalize, so width, case
 * and punctuation variants compare equal. select needs exactly one compatible id, while selectById
 * starts from a known id, such as one from songId, but still checks title, artist and duration.
 * The nested value classes get their hash and text form from RecordHelper.
 */
package com.selnora.xiaokemusicpet;

import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 歌词解析、歌曲匹配及播放位置推算。 */
final class LyricsModel {
    /**
     * Only the first offset tag counts, and its value is subtracted from every stamp, so a
     * positive offset shows lines earlier.
     */
    private static final Pattern OFFSET = Pattern.compile(
            "\\[offset:([+-]?\\d+)]", Pattern.CASE_INSENSITIVE);

    /**
     * A row may carry several stamps, each getting the row's text with all stamps removed, so
     * "[00:01.50][00:10]Hi" yields lines at 1500 and 10000 ms. Rows without stamps are dropped.
     * The result is sorted by time and unmodifiable. raw must not be null.
     */
    static List<Line> parse(String raw) {
        Matcher offsetMatch = OFFSET.matcher(raw);
        long offset = 0;
        if (offsetMatch.find()) {
            try {
                offset = Long.parseLong(offsetMatch.group(1));
            } catch (NumberFormatException ignored) {
                offset = 0;
            }
        }
        TreeMap<Long, String> ordered = new TreeMap<>();
        // Carriage returns are stripped so CRLF text splits into clean rows.
        for (String row : raw.replace("\r", "").split("\n")) {
            Matcher stamps = STAMP.matcher(row);
            // A separate matcher is used because the stamps matcher is still needed to walk each
            // stamp.
            String text = STAMP.matcher(row).replaceAll("").trim();
            while (stamps.find()) {
                int second = Integer.parseInt(stamps.group(2));
                // The pattern accepts any two digits, so seconds 60 to 99 are filtered here.
                if (second >= 60) continue;
                String fraction = stamps.group(3);
                // The fraction is padded to three digits: ".5" gives 500 ms, ".05" gives 50 ms,
                // ":123" gives 123 ms.
                long millis = fraction == null
                        ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
                // Example: [01:02.30] with offset 500 gives 60000 + 2000 + 300 - 500 = 61800.
                // Clamping at zero stops a large offset producing negative times.
                long time = Math.max(0, Integer.parseInt(stamps.group(1)) * 60_000L
                        + second * 1_000L + millis - offset);
                // On equal times the first non-empty text wins, but an empty text is replaced by a
                // later non-empty one.
                if (!ordered.containsKey(time) || ordered.get(time).isEmpty()) {
                    ordered.put(time, text);
                }
            }
        }
        List<Line> out = new ArrayList<>();
        ordered.forEach((time, text) -> out.add(new Line(time, text)));
        return Collections.unmodifiableList(out);
    }

    /**
     * Lines must be in ascending time, as parse returns them. Binary search finds the last line at
     * or before the position: times 0, 5000, 9000 with position 6000 give index 1. Before the
     * first line, or with an empty list, an intro placeholder is shown; an empty active line shows
     * an interlude placeholder. next is the first non-empty text after the active line, or empty.
     */
    static Pair pairAt(List<Line> lines, long position) {
        int low = 0;
        int high = lines.size() - 1;
        int active = -1;
        while (low <= high) {
            // Computing the midpoint this way avoids int overflow.
            int mid = low + (high - low) / 2;
            if (lines.get(mid).timeMs <= position) {
                active = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        String current = active < 0 ? "♪ 前奏中…" : lines.get(active).text;
        if (current.isEmpty()) current = "♪ 间奏中…";

        String next = "";
        for (int index = active + 1; index < lines.size(); index++) {
            if (!lines.get(index).text.isEmpty()) {
                next = lines.get(index).text;
                break;
            }
        }
        return new Pair(current, next);
    }

    static String normalize(String value) {
        /*
         * 折叠全/半角、大小写、撇号、引号、破折号的表示差异，并去掉空白与分隔符。
         */
        String folded = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replace('\u2019', '\'').replace('\u2018', '\'')
                .replace('\u02bc', '\'').replace('\u201c', '"')
                .replace('\u201d', '"').replace('\u2013', '-')
                .replace('\u2014', '-');
        // Example: "A / B" becomes "ab", as does "a&b".
        return folded.replaceAll("[\\s/、&，,]+", "");
    }

    /**
     * Splits on separators including semicolons, normalizes each name, drops empties and sorts, so
     * "B & A" and "a/b" both give "a|b" and order does not matter.
     */
    private static String artists(String value) {
        return String.join("|", Arrays.stream((value == null ? "" : value)
                .split("[/、&，,;；]+")).map(LyricsModel::normalize)
                .filter(v -> !v.isEmpty()).sorted().toArray(String[]::new));
    }

    /**
     * Returns an empty string on a match, otherwise a short reason. Album is checked only when
     * proveTrack is set and the track has one. Duration is checked only when the track's is known:
     * 200000 against 203500 differs by 3500 ms and fails, and a song with no duration fails too.
     */
    static String mismatch(Song song, Track track, boolean proveTrack) {
        if (song.id <= 0) return "歌曲ID无效";
        if (!titleMatches(song, track)) return "歌名/译名不符";
        if (artists(track.artist).isEmpty()
                || !artists(song.artist).equals(artists(track.artist))) return "歌手不符";
        if (proveTrack && !normalize(track.album).isEmpty()
                && !normalize(song.album).equals(normalize(track.album))) return "专辑不符";
        if (track.durationMs > 0 && (song.durationMs <= 0
                || Math.abs(song.durationMs - track.durationMs) > 3_000)) return "时长不符";
        return "";
    }

    /**
     * Accepts the title, any alias, the title with one alias in parentheses, or the title with all
     * aliases in parentheses. Because normalize strips "/" and spaces, title "Song" with aliases
     * "X" and "Y" matches "Song (X/Y)" as "song(xy)"; NFKC also turns full-width parentheses into
     * ASCII ones.
     */
    static boolean titleMatches(Song song, Track track) {
        String currentTitle = normalize(track.title), songTitle = normalize(song.title);
        if (currentTitle.isEmpty() || songTitle.isEmpty()) return false;
        if (currentTitle.equals(songTitle)) return true;
        for (String alias : song.aliases) {
            String normalizedAlias = normalize(alias);
            if (!normalizedAlias.isEmpty()
                    && (currentTitle.equals(normalizedAlias)
                    || currentTitle.equals(songTitle + "(" + normalizedAlias + ")"))) {
                return true;
            }
        }
        String aliases = normalize(String.join("/", song.aliases));
        return !aliases.isEmpty() && currentTitle.equals(songTitle + "(" + aliases + ")");
    }

    /**
     * The strict check, including the album.
     */
    static boolean matches(Song song, Track track) {
        return mismatch(song, track, true).isEmpty();
    }

    /**
     * The album is skipped here; a non-positive id always gives null.
     */
    static Song selectById(List<Song> songs, long id, Track track) {
        for (Song song : songs)
            if (id > 0 && song.id == id && mismatch(song, track, false).isEmpty())
                return song;
        return null;
    }

    /**
     * Keyed by id so duplicate records of one song count once; zero or several distinct ids give
     * null. With duplicates the last record for the id is returned.
     */
    static Song select(List<Song> songs, Track track) {
        Map<Long, Song> compatible = new LinkedHashMap<>();
        for (Song song : songs) if (matches(song, track)) compatible.put(song.id, song);
        return compatible.size() == 1 ? compatible.values().iterator().next() : null;
    }

    /**
     * A media id of 1 to 12 digits without a leading zero is used directly. Otherwise the URI,
     * then the media id, is read as an https URL on one fixed host, in either "/song?id=" or
     * "/#/song?id=" form; -1 means no id was found.
     */
    static long songId(Track track) {
        if (track.mediaId != null && track.mediaId.matches("[1-9][0-9]{0,11}"))
            return Long.parseLong(track.mediaId);
        for (String candidate : new String[] {track.mediaUri, track.mediaId}) {
            if (candidate == null) continue;
            try {
                URI uri = URI.create(candidate);
                if (!"https".equals(uri.getScheme())
                        || !"music.163.com".equalsIgnoreCase(uri.getHost())) continue;
                String path = uri.getPath(), query = uri.getQuery();
                if ("/".equals(path) && uri.getFragment() != null
                        && uri.getFragment().startsWith("/song?")) {
                    path = "/song";
                    // Skips the six characters of "/song?" so the fragment's remainder is read as
                    // the query.
                    query = uri.getFragment().substring(6);
                }
                if ("/song".equals(path) && query != null) {
                    // The anchors require id to be a whole parameter, so "uid=5" does not match.
                    Matcher id = Pattern.compile("(?:^|&)id=([1-9][0-9]{0,11})(?:&|$)")
                            .matcher(query);
                    if (id.find()) return Long.parseLong(id.group(1));
                }
            } catch (IllegalArgumentException ignored) {
                // 外部媒体 URI 可能不规范；无法解析出云音乐 ID 时跳过该候选。
            }
        }
        return -1;
    }

    /** 由播放状态快照（位置、更新时间、速度）外推当前位置；快照无效时返回 -1。 */
    static long position(long basePosition, long updatedAt, float rate,
                         boolean playing, long now, long duration) {
        // Rejects a negative base, a timestamp more than one second ahead of now, a NaN or
        // infinite rate, or a base more than 3 s past a known duration.
        if (basePosition < 0 || updatedAt > now + 1_000 || !Float.isFinite(rate)
                || (duration > 0 && basePosition > duration + 3_000)) return -1;
        // While playing, a real timestamp and a rate in (0, 4] are required.
        if (playing && (updatedAt <= 0 || rate <= 0 || rate > 4)) return -1;
        // Example: base 10000, updated 2000 ms ago at rate 1.5 gives 13000; when paused the base
        // is returned unchanged.
        double estimate = basePosition
                + (playing ? (double) Math.max(0, now - updatedAt) * rate : 0.0);
        // Checked in double so the cast to long cannot overflow.
        if (estimate < 0 || estimate > Long.MAX_VALUE) return -1;
        long value = (long) estimate;
        // Clamped to the duration when it is known.
        return duration > 0 ? Math.min(value, duration) : value;
    }

    /**
     * Immutable description of the playing media; any field may be null.
     */
    static final class Track {
        private final String mediaId, mediaUri, title, artist, album;
        private final long durationMs;
        Track(String mediaId, String mediaUri, String title, String artist, String album,
              long durationMs) {
            this.mediaId = mediaId; this.mediaUri = mediaUri; this.title = title;
            this.artist = artist; this.album = album; this.durationMs = durationMs;
        }
        public String mediaId() { return mediaId; }
        public String mediaUri() { return mediaUri; }
        public String title() { return title; }
        public String artist() { return artist; }
        public String album() { return album; }
        public long durationMs() { return durationMs; }
        /**
         * Joins all fields with "|"; null fields appear as "null".
         */
        String key() {
            return mediaId + "|" + mediaUri + "|" + title + "|"
                    + artist + "|" + album + "|" + durationMs;
        }
        @Override
        public final boolean equals(Object other) {
            // Exact class comparison plus field-by-field Arrays.equals; the boxed duration
            // compares by value.
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(fields(), ((Track) other).fields());
        }
        @Override
        public final int hashCode() {
            return RecordHelper.hashOf(getClass(), fields());
        }
        @Override
        public final String toString() {
            return RecordHelper.toStringOf(fields(), Track.class,
                    "mediaId;mediaUri;title;artist;album;durationMs");
        }
        private Object[] fields() {
            return new Object[] {mediaId, mediaUri, title, artist, album, durationMs};
        }
    }

    /**
     * Immutable catalogue record used by the matching methods.
     */
    static final class Song {
        private final long id, durationMs;
        private final String title, artist, album;
        private final List<String> aliases;

        Song(long id, String title, String artist, String album, long durationMs) {
            this(id, title, artist, album, durationMs, Collections.emptyList());
        }

        Song(long id, String title, String artist, String album, long durationMs,
             List<String> aliases) {
            // Aliases are copied into an unmodifiable list, so later changes to the caller's list
            // have no effect; null becomes empty.
            List<String> safe = aliases == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(aliases));
            this.id = id; this.title = title; this.artist = artist; this.album = album;
            this.durationMs = durationMs; this.aliases = safe;
        }

        public long id() { return id; }
        public String title() { return title; }
        public String artist() { return artist; }
        public String album() { return album; }
        public long durationMs() { return durationMs; }
        public List<String> aliases() { return aliases; }

        @Override
        public final boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(fields(), ((Song) other).fields());
        }
        @Override
        public final int hashCode() {
            return RecordHelper.hashOf(getClass(), fields());
        }
        @Override
        public final String toString() {
            return RecordHelper.toStringOf(fields(), Song.class,
                    "id;title;artist;album;durationMs;aliases");
        }
        private Object[] fields() {
            return new Object[] {id, title, artist, album, durationMs, aliases};
        }
    }

    /**
     * Current and next lyric text as returned by pairAt.
     */
    static final class Pair {
        private final String current, next;
        Pair(String current, String next) {
            this.current = current; this.next = next;
        }
        public String current() { return current; }
        public String next() { return next; }
        @Override
        public final boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(fields(), ((Pair) other).fields());
        }
        @Override
        public final int hashCode() {
            return RecordHelper.hashOf(getClass(), fields());
        }
        @Override
        public final String toString() {
            return RecordHelper.toStringOf(fields(), Pair.class, "current;next");
        }
        private Object[] fields() {
            return new Object[] {current, next};
        }
    }

    /**
     * One lyric line, with its time already shifted by the offset.
     */
    static final class Line {
        private final long timeMs;
        private final String text;
        Line(long timeMs, String text) { this.timeMs = timeMs; this.text = text; }
        public long timeMs() { return timeMs; }
        public String text() { return text; }
        @Override
        public final boolean equals(Object other) {
            if (other == null || getClass() != other.getClass()) return false;
            return Arrays.equals(fields(), ((Line) other).fields());
        }
        @Override
        public final int hashCode() {
            return RecordHelper.hashOf(getClass(), fields());
        }
        @Override
        public final String toString() {
            return RecordHelper.toStringOf(fields(), Line.class, "timeMs;text");
        }
        private Object[] fields() {
            return new Object[] {timeMs, text};
        }
    }

    /**
     * Minutes of one to three digits, two-digit seconds, and an optional one-to-three-digit
     * fraction after "." or ":".
     */
    private static final Pattern STAMP =
            Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]");
}
