/*
 * One end-to-end test of lyrics on the pet overlay. With the pet ready and a media session
 * playing, it turns lyrics on from the overlay, then changes the track twice. Each time it checks
 * the two shown lines, read from the lyric view's content description, and the bridge's
 * diagnostics. A track changes by replacing the session's metadata and calling refresh on the
 * bridge, and each wait uses AppFixture.await.
 */
package com.selnora.xiaokemusicpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @Test
    public void lyricsButtonLoadsThePlayingSongsLinesThroughTheMusicApi() throws Exception {
        Application app = AppFixture.petReady();
        MediaController controller = AppFixture.session(app, "1001", "小壳的午后", "壳壳乐队", 200_000,
                PlaybackState.STATE_PLAYING, 11_000, 0);
        Robolectric.buildService(PetService.class).create();
        LinearLayout root = AppFixture.overlay(app);
        // The option is found by its label only after the tap on the overlay's first child.
        AppFixture.tap(root.getChildAt(0));
        AppFixture.find(root, "显示两行歌词").performClick();

        // The lyric view is the overlay's second child.
        View lyrics = root.getChildAt(1);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        AppFixture.await(() -> !String.valueOf(lyrics.getContentDescription()).startsWith("正在加载歌词…"));
        // The pair for a position of 11,000 ms into the first track.
        assertEquals("小壳在桌角打了个哈欠\n我们一起听完这首歌", lyrics.getContentDescription());
        String diagnostics = MusicBridge.get(app).diagnostics();
        assertTrue(diagnostics, diagnostics.contains("连接：网易云音乐会话\n播放状态：播放\n歌曲：小壳的午后\n"));
        assertTrue(diagnostics, diagnostics.contains("歌词：开 · 已加载 · 歌曲ID=1001 · 来源=歌曲标识核验 · 行数=5\n"));

        // An empty media id and an unknown title; refresh makes the bridge read the session again
        // so the controller sees a new track key.
        AppFixture.play(controller, "", "不存在的歌", "某人", 180_000, PlaybackState.STATE_PLAYING, 0, 0);
        MusicBridge.get(app).refresh();
        AppFixture.await(() -> !String.valueOf(lyrics.getContentDescription()).startsWith("正在加载歌词…"));
        // With no lines, the first line is the result's message and the second is the track title.
        assertEquals("未找到唯一匹配的歌词\n不存在的歌", lyrics.getContentDescription());

        AppFixture.play(controller, "", "夜行列车", "林间/小北", 185_000, PlaybackState.STATE_PLAYING, 9_600, 0);
        MusicBridge.get(app).refresh();
        // The wait skips both the loading text and a not-found text, so it ends only when the new
        // track's lines are shown.
        AppFixture.await(() -> !String.valueOf(lyrics.getContentDescription()).startsWith("正在加载歌词…")
                && !String.valueOf(lyrics.getContentDescription()).startsWith("未找到"));
        assertEquals("车窗映着一盏盏灯\n下一站会是哪里", lyrics.getContentDescription());
        diagnostics = MusicBridge.get(app).diagnostics();
        // This track's source label differs from the first track's id-based one.
        assertTrue(diagnostics, diagnostics.contains("歌曲ID=1002 · 来源=歌名/歌手核对 · 行数=4\n"));
    }
}
