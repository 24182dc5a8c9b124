/*
 * Classifies media controls for one fixed player package by their visible labels and by session
 * states. Labels are normalised by dropping plain spaces and lower-casing in the root locale, then
 * compared exactly with Chinese and English words for previous, play/pause and next.
 * notificationPlayback infers a play state from a set of button labels, and stateRank orders
 * session states so the more active one can be preferred.
 */
package com.selnora.xiaokemusicpet;

import android.media.session.PlaybackState;

import java.util.Locale;

final class ControlPolicy {
    static final String TARGET = "com.netease.cloudmusic";

    enum Command { PREVIOUS, TOGGLE, NEXT }

    static boolean isTarget(String packageName) {
        return TARGET.equals(packageName);
    }

    /**
     * Only ASCII spaces are removed, so "Play / Pause" becomes "play/pause" and matches, while a
     * label with extra words does not.
     */
    static boolean labelMatches(Command command, String label) {
        if (label == null) return false;
        String text = label.replace(" ", "").toLowerCase(Locale.ROOT);
        switch (command) {
            case PREVIOUS:
                return text.equals("上一首") || text.equals("上一曲")
                        || text.equals("previous") || text.equals("previoustrack");
            case NEXT:
                return text.equals("下一首") || text.equals("下一曲")
                        || text.equals("next") || text.equals("nexttrack");
            case TOGGLE:
                return text.equals("播放") || text.equals("暂停") || text.equals("继续播放")
                        || text.equals("播放/暂停") || text.equals("play") || text.equals("pause")
                        || text.equals("play/pause");
            default:
                return false;
        }
    }

    /**
     * Without requireStateWord any toggle label passes; with it, combined play/pause labels still
     * pass, but a single-word label must name the action for the current state, so while playing
     * only a pause label matches.
     */
    static boolean playLabelMatches(String label, boolean playing, boolean requireStateWord) {
        if (!labelMatches(Command.TOGGLE, label)) {
            return false;
        }
        if (!requireStateWord) {
            return true;
        }
        String text = label.replace(" ", "").toLowerCase(Locale.ROOT);
        if (text.equals("播放/暂停") || text.equals("play/pause")) {
            return true;
        }
        return playing ? (text.equals("暂停") || text.equals("pause"))
                : (text.equals("播放") || text.equals("继续播放") || text.equals("play"));
    }

    /**
     * Returns 1 when some label reads pause and none reads play, 0 for the opposite, and -1 when
     * both or neither appear, which includes an empty array; null entries are skipped.
     */
    static int notificationPlayback(String[] labels) {
        boolean play = false;
        boolean pause = false;
        for (String label : labels) {
            if (label == null) continue;
            String text = label.replace(" ", "").toLowerCase(Locale.ROOT);
            if (text.equals("播放") || text.equals("继续播放") || text.equals("play")) play = true;
            if (text.equals("暂停") || text.equals("pause")) pause = true;
        }
        if (play == pause) return -1;
        return pause ? 1 : 0;
    }

    /**
     * A higher rank means a more active state: playing is 4, buffering or connecting is 3, paused
     * is 2, and anything else is 1.
     */
    static int stateRank(int state) {
        switch (state) {
            case PlaybackState.STATE_PLAYING:
                return 4;
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
                return 3;
            case PlaybackState.STATE_PAUSED:
                return 2;
            default:
                return 1;
        }
    }
}
