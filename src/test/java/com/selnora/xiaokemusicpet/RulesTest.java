/*
 * Plain JUnit tests, run without the Robolectric runner, that call static rule methods with
 * literal inputs. They cover command-label matching and playback ranking, which licence answers
 * are final and what they say, and the seeded timing of pet routines. They also cover LRC parsing
 * and line pairing, song matching, song ids, position extrapolation and request cancellation. Each
 * assertion fixes one input and its expected result.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.session.PlaybackState;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/** The rules the jobs rest on, in the classes that need no Android host. */
public class RulesTest {
    /**
     * Track fields are media id, address, title, artists, album and duration in ms. The title
     * carries a bracketed alias and the artists are listed as "B / A".
     */
    private static final LyricsModel.Track TRACK = new LyricsModel.Track("", "", "晚风(Evening Wind)", "B / A", "海边", 200_000);

    @Test
    public void controlLabelsMatchExactlyAndTellThePlaybackState() {
        // Labels must match whole: 下一首歌, which has one extra character, fails, and a null label
        // gives false instead of throwing.
        assertTrue(ControlPolicy.labelMatches(ControlPolicy.Command.NEXT, "Next Track"));
        assertTrue(ControlPolicy.labelMatches(ControlPolicy.Command.PREVIOUS, "上一曲"));
        assertFalse(ControlPolicy.labelMatches(ControlPolicy.Command.NEXT, "下一首歌"));
        assertFalse(ControlPolicy.labelMatches(ControlPolicy.Command.TOGGLE, null));

        // 暂停 matches when the second argument is true and fails when it is false. 继续播放 matches
        // with it false and Play / Pause with it true. With the third argument false, even 播放
        // matches while the second is true.
        assertTrue(ControlPolicy.playLabelMatches("暂停", true, true));
        assertFalse(ControlPolicy.playLabelMatches("暂停", false, true));
        assertTrue(ControlPolicy.playLabelMatches("继续播放", false, true));
        assertTrue(ControlPolicy.playLabelMatches("Play / Pause", true, true));
        assertTrue(ControlPolicy.playLabelMatches("播放", true, false));

        // Gives 1 when 暂停 appears among skip buttons and 0 for a lone Play. Gives -1 when both
        // play and pause appear or the array is empty.
        assertEquals(1, ControlPolicy.notificationPlayback(new String[] {"上一首", "暂停", "下一首"}));
        assertEquals(0, ControlPolicy.notificationPlayback(new String[] {"Play"}));
        assertEquals(-1, ControlPolicy.notificationPlayback(new String[] {"播放", "暂停"}));
        assertEquals(-1, ControlPolicy.notificationPlayback(new String[0]));

        // Ranks fall from playing at 4 through buffering and paused to stopped at 1.
        assertEquals(4, ControlPolicy.stateRank(PlaybackState.STATE_PLAYING));
        assertEquals(3, ControlPolicy.stateRank(PlaybackState.STATE_BUFFERING));
        assertEquals(2, ControlPolicy.stateRank(PlaybackState.STATE_PAUSED));
        assertEquals(1, ControlPolicy.stateRank(PlaybackState.STATE_STOPPED));
    }

    @Test
    public void onlyListedServerAnswersRevokeAndEachGetsItsMessage() {
        // Only the pairs 403/license_revoked, 401/invalid_token and 404/license_not_found count,
        // and only with the first argument false. 403 with invalid_token does not count.
        assertTrue(LicensePolicy.definitive(false, 403, "license_revoked"));
        assertTrue(LicensePolicy.definitive(false, 401, "invalid_token"));
        assertTrue(LicensePolicy.definitive(false, 404, "license_not_found"));
        assertFalse(LicensePolicy.definitive(true, 403, "license_revoked"));
        assertFalse(LicensePolicy.definitive(false, 403, "invalid_token"));
        assertFalse(LicensePolicy.definitive(false, 403, "device_limit"));
        assertFalse(LicensePolicy.definitive(false, 503, ""));

        // Known status/error pairs get their own text, while 418/teapot falls through to the
        // generic text.
        assertEquals("未找到有效授权，请核对授权码与所用环境。", LicensePolicy.message(400, "bad_code"));
        assertEquals("设备名额已满，请联系管理员解绑旧设备。", LicensePolicy.message(403, "device_limit"));
        assertEquals("授权服务暂不可用，请稍后重试。", LicensePolicy.message(503, ""));
        assertEquals("未能完成授权请求，请稍后重试。", LicensePolicy.message(418, "teapot"));
    }

    @Test
    public void routinesNeverRepeatAndAnInterruptionRestartsTheWait() {
        // Random(7) makes the routine sequence repeatable. Over 600 s sampled in 0.1 s steps, a
        // moment of age 0 marks a start, each start must differ in kind from the one before, and
        // more than 40 must occur.
        PlaybackComedy comedy = new PlaybackComedy(new Random(7));
        PlaybackComedy.Kind previous = null;
        int starts = 0;
        for (double t = 0; t < 600; t += 0.1) {
            PlaybackComedy.Moment moment = comedy.sample(t, true);
            if (moment == null || moment.age != 0) continue;
            assertNotEquals(previous, moment.kind);
            previous = moment.kind;
            starts++;
        }
        assertTrue(starts > 40);

        PlaybackComedy waiting = new PlaybackComedy(new Random(7));
        // Stopping playback at 5 s resets the wait: the sample 5.9 s after resuming is still null,
        // while the one 8.1 s after resuming returns a moment.
        assertNull(waiting.sample(0, true));
        assertNull(waiting.sample(5, false));
        assertNull(waiting.sample(6, true));
        assertNull(waiting.sample(11.9, true));
        assertNotNull(waiting.sample(14.1, true));
    }

    @Test
    public void lrcParsingHonoursOffsetSharedStampsAndDuplicates() {
        // The [ti:x] line is ignored and the offset of 500 is subtracted, so 00:03.00 gives 2,500
        // and 01:03 gives 62,500. ".5" is half a second, so 00:09.5 gives 9,000. The 75-second
        // stamp is dropped, and 重复 loses to 乙 at the same stamp. The empty 00:12 line gives way to
        // 丙 at 11,500, and the result is sorted by time.
        List<LyricsModel.Line> lines = LyricsModel.parse("[ti:x]\r\n[offset:500]\n[00:03.00][01:03]甲\n"
                + "[00:09.5]乙\n[01:75]跳过\n[00:09.50]重复\n[00:12]\n[00:12.000]丙");
        assertEquals(Arrays.asList(new LyricsModel.Line(2_500, "甲"), new LyricsModel.Line(9_000, "乙"),
                new LyricsModel.Line(11_500, "丙"), new LyricsModel.Line(62_500, "甲")), lines);
    }

    @Test
    public void pairShowsPreludeInterludeAndTheNextSungLine() {
        List<LyricsModel.Line> lines = Arrays.asList(new LyricsModel.Line(1_000, "一"),
                new LyricsModel.Line(2_000, ""), new LyricsModel.Line(3_000, ""), new LyricsModel.Line(4_000, "四"));
        // Before the first stamp the prelude marker leads. At 1,500 ms the next line skips the two
        // empty lines to reach 四. On an empty line, at 2,500, the interlude marker shows, and past
        // the last line the second slot is empty.
        assertEquals(new LyricsModel.Pair("♪ 前奏中…", "一"), LyricsModel.pairAt(lines, 500));
        assertEquals(new LyricsModel.Pair("一", "四"), LyricsModel.pairAt(lines, 1_500));
        assertEquals(new LyricsModel.Pair("♪ 间奏中…", "四"), LyricsModel.pairAt(lines, 2_500));
        assertEquals(new LyricsModel.Pair("四", ""), LyricsModel.pairAt(lines, 9_000));
    }

    @Test
    public void songsMatchByTitleAliasArtistsAlbumAndDuration() {
        // An empty result means a match. The alias covers the bracketed title, and "a、b" matches
        // "B / A" despite case, separator and order. A 201,000 ms song is close enough to the
        // track's 200,000.
        List<String> alias = Collections.singletonList("Evening Wind");
        assertEquals("", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "a、b", "海边", 201_000, alias), TRACK, true));
        // Title matching against the alias also ignores case.
        assertTrue(LyricsModel.titleMatches(new LyricsModel.Song(1, "Other", "A", "", 0, alias),
                new LyricsModel.Track("", "", "evening wind", "A", "", 0)));
        // Id 0 is invalid, a song without the alias fails on title, and a lone artist fails.
        // Another album fails only when the last argument is true, and 203,001 ms is too far from
        // 200,000.
        assertEquals("歌曲ID无效", LyricsModel.mismatch(new LyricsModel.Song(0, "晚风", "A/B", "海边", 200_000, alias), TRACK, true));
        assertEquals("歌名/译名不符", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "A/B", "海边", 200_000), TRACK, true));
        assertEquals("歌手不符", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "A", "海边", 200_000, alias), TRACK, true));
        assertEquals("专辑不符", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "A/B", "山间", 200_000, alias), TRACK, true));
        assertEquals("", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "A/B", "山间", 200_000, alias), TRACK, false));
        assertEquals("时长不符", LyricsModel.mismatch(new LyricsModel.Song(1, "晚风", "A/B", "海边", 203_001, alias), TRACK, true));

        LyricsModel.Song one = new LyricsModel.Song(5, "晚风", "A/B", "海边", 200_000, alias);
        LyricsModel.Song other = new LyricsModel.Song(6, "晚风", "A/B", "海边", 200_500, alias);
        // A song listed twice still counts as one, two distinct matching songs give null, and
        // selectById picks by id among them.
        assertEquals(one, LyricsModel.select(Arrays.asList(one, one), TRACK));
        assertNull(LyricsModel.select(Arrays.asList(one, other), TRACK));
        assertEquals(other, LyricsModel.selectById(Arrays.asList(one, other), 6, TRACK));
    }

    @Test
    public void songIdComesFromTheMediaIdOrANetEaseSongAddress() {
        // The id comes from a numeric media id, or from the id parameter of a music.163.com song
        // address in either field, including the #/ form. "0123" with a plain-http address gives
        // -1, and so does an address on another host.
        assertEquals(12345, LyricsModel.songId(new LyricsModel.Track("12345", "", "", "", "", 0)));
        assertEquals(777, LyricsModel.songId(new LyricsModel.Track("x", "https://music.163.com/song?id=777&t=1", "", "", "", 0)));
        assertEquals(888, LyricsModel.songId(new LyricsModel.Track("https://music.163.com/#/song?id=888", "", "", "", "", 0)));
        assertEquals(-1, LyricsModel.songId(new LyricsModel.Track("0123", "http://music.163.com/song?id=1", "", "", "", 0)));
        assertEquals(-1, LyricsModel.songId(new LyricsModel.Track("", "https://example.com/song?id=1", "", "", "", 0)));
    }

    @Test
    public void positionIsExtrapolatedOnlyFromSaneSnapshots() {
        // While playing, the position is extrapolated: 1,000 + (7,000 − 5,000) × 1 = 3,000. Paused
        // keeps 1,000, and 9,000 + 4,000 × 2 = 17,000 is capped at the 10,000 duration. A snapshot
        // timed after now gives -1, and so do a position 3,001 past the duration, zero speed while
        // playing and a negative position.
        assertEquals(3_000, LyricsModel.position(1_000, 5_000, 1f, true, 7_000, 0));
        assertEquals(1_000, LyricsModel.position(1_000, 5_000, 1f, false, 9_000, 0));
        assertEquals(10_000, LyricsModel.position(9_000, 5_000, 2f, true, 9_000, 10_000));
        assertEquals(-1, LyricsModel.position(1_000, 10_001, 1f, true, 9_000, 0));
        assertEquals(-1, LyricsModel.position(13_001, 5_000, 1f, false, 9_000, 10_000));
        assertEquals(-1, LyricsModel.position(1_000, 5_000, 0f, true, 9_000, 0));
        assertEquals(-1, LyricsModel.position(-1, 5_000, 1f, false, 9_000, 0));
    }

    @Test
    public void aCancelledRequestStopsBeforeAnyConnection() throws Exception {
        LyricsProvider.Request request = new LyricsProvider.Request();
        // After cancel, attach rejects even an unopened connection, and load throws IOException
        // for an ordinary track.
        request.cancel();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://music.163.com/").openConnection();
        assertThrows(IOException.class, () -> request.attach(connection));
        assertThrows(IOException.class, () -> LyricsProvider.load(
                new LyricsModel.Track("1001", "", "小壳的午后", "壳壳乐队", "", 0), request));
    }
}
