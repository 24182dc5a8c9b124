/*
 * Builds a rounded music control card in code and refreshes it from a MusicBridge snapshot. The
 * constructor stacks cover and text, a time row, a progress bar, playback buttons, an auxiliary
 * row and a notice line, then wires each button to the Runnable it was given. render() rewrites
 * every field, including button enablement, the play/pause glyph and the notice. updatePosition()
 * touches only the time labels and progress, so it suits frequent ticks. All glyphs are drawn by
 * the nested ControlIcon on a 24-unit grid, so the view needs no image resources.
 */
package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

final class MusicPanelView extends LinearLayout {
    private enum Icon {
        PREVIOUS, NEXT, PLAY, PAUSE, SETTINGS, POWER, COLLAPSE, NOTE, LYRICS
    }

    private static final int INK = Color.rgb(74, 48, 36);
    private static final int MUTED = Color.rgb(129, 103, 84);
    private static final int ORANGE = Color.rgb(192, 84, 37);

    private final ImageView cover;
    private final TextView state, title, artist, elapsed, duration;
    private final ProgressBar progress;
    private final ImageButton previous, toggle, next;
    private final Button lyricsButton;
    private final TextView notice;
    /**
     * The glyph currently shown on the toggle button; it starts false to match the PLAY icon the
     * constructor installs, so render() can skip rebuilding the drawable when the state is
     * unchanged.
     */
    private boolean playingIcon;

    MusicPanelView(Context context, Runnable onPrevious, Runnable onToggle,
            Runnable onNext, Runnable onLyrics, Runnable onSettings,
            Runnable onStop, Runnable onCollapse) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(14), dp(16), dp(10));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 253, 249), Color.rgb(255, 246, 233)});
        background.setCornerRadius(dp(24));
        background.setStroke(dp(1), Color.rgb(235, 214, 190));
        setBackground(background);
        setElevation(dp(4));

        LinearLayout top = row();
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(shape(Color.rgb(247, 226, 200), 14));
        // With the rounded shape as background, outline clipping trims a cover bitmap to the same
        // 14dp corners.
        cover.setClipToOutline(true);
        cover.setContentDescription("专辑封面");
        top.addView(cover, new LayoutParams(dp(52), dp(52)));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        state = label(10, ORANGE);
        state.setText("陪你听歌");
        title = label(16, INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setText("等待网易云音乐");
        artist = label(12, MUTED);
        artist.setText("打开网易云，放一首喜欢的歌");
        text.addView(state);
        text.addView(title);
        text.addView(artist);

        // Zero width with weight 1 lets the text column take the space left beside the cover.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12);
        top.addView(text, textParams);
        top.setMinimumHeight(dp(56));
        addView(top);

        LinearLayout times = row();
        elapsed = label(10, MUTED);
        duration = label(10, MUTED);
        duration.setGravity(Gravity.END);
        times.addView(elapsed, new LayoutParams(0, dp(22), 1));
        times.addView(duration, new LayoutParams(0, dp(22), 1));
        // The layout params named for progress are applied to the time row, which sits above the
        // 3dp bar added next.
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(22));
        progressParams.topMargin = dp(8);
        addView(times, progressParams);

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(ORANGE));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(239, 223, 204)));
        // The elapsed and duration labels already carry the timing, so the bar itself is hidden
        // from accessibility services.
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, dp(3)));

        LinearLayout controls = row();
        controls.setGravity(Gravity.CENTER);
        previous = iconButton(Icon.PREVIOUS, "上一首", false, onPrevious);
        toggle = iconButton(Icon.PLAY, "播放", true, onToggle);
        next = iconButton(Icon.NEXT, "下一首", false, onNext);
        controls.addView(previous, new LayoutParams(dp(48), dp(48)));
        LayoutParams centerParams = new LayoutParams(dp(58), dp(58));
        centerParams.setMargins(dp(20), 0, dp(20), 0);
        controls.addView(toggle, centerParams);
        controls.addView(next, new LayoutParams(dp(48), dp(48)));
        LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(72));
        controlsParams.topMargin = dp(5);
        addView(controls, controlsParams);

        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(239, 224, 207));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout auxiliary = row();
        lyricsButton = new Button(context);
        lyricsButton.setText("歌词");
        lyricsButton.setTextSize(12);
        lyricsButton.setAllCaps(false);
        lyricsButton.setGravity(Gravity.CENTER);
        lyricsButton.setTypeface(null, Typeface.BOLD);
        lyricsButton.setPadding(dp(8), 0, dp(8), 0);
        // Button has its own minimum size; clearing all four minimums lets the 48dp row height and
        // the weight decide its size.
        lyricsButton.setMinWidth(0);
        lyricsButton.setMinimumWidth(0);
        lyricsButton.setMinHeight(0);
        lyricsButton.setMinimumHeight(0);
        lyricsButton.setCompoundDrawablePadding(dp(6));
        lyricsButton.setOnClickListener(v -> onLyrics.run());
        auxiliary.addView(lyricsButton, new LayoutParams(0, dp(48), 1));
        ImageButton[] sideActions = {
                iconButton(Icon.SETTINGS, "打开桌宠设置", false, onSettings),
                iconButton(Icon.POWER, "停止桌宠", false, onStop),
                iconButton(Icon.COLLAPSE, "收起音乐面板", false, onCollapse)
        };
        for (ImageButton button : sideActions) {
            LayoutParams params = new LayoutParams(dp(48), dp(48));
            params.leftMargin = dp(4);
            auxiliary.addView(button, params);
        }
        LayoutParams auxiliaryParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        auxiliaryParams.topMargin = dp(4);
        addView(auxiliary, auxiliaryParams);

        notice = label(11, MUTED);
        // label() makes every TextView single-line, so the notice has to undo that to wrap onto
        // two lines.
        notice.setSingleLine(false);
        notice.setMaxLines(2);
        notice.setGravity(Gravity.CENTER);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(GONE);
        addView(notice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Gives the lyrics button its background, tint, icon and description before any caller
        // toggles it; without this it would show as a plain system button.
        lyricsEnabled(false);
    }

    /**
     * Full refresh: the status line takes the first match among disconnected, state unknown,
     * playing and paused. Disconnected always forces the connect hint into the notice. Otherwise
     * the notice shows the bridge message only when it contains one of the two listed substrings,
     * and is empty and GONE in every other case.
     */
    void render(MusicBridge value) {
        state.setText(!value.connected() ? "等待连接"
                : !value.stateKnown ? "陪你听歌" : value.playing ? "正在播放 · 网易云音乐" : "已暂停 · 网易云音乐");
        title.setText(value.title);
        artist.setText(value.artist);
        // With no bitmap, a padded orange note glyph is centred instead of cropped; the else
        // branch must reset the padding and crop mode, since the view is reused between songs.
        if (value.cover == null) {
            cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            cover.setPadding(dp(14), dp(14), dp(14), dp(14));
            cover.setImageDrawable(icon(Icon.NOTE, ORANGE));
        } else {
            cover.setPadding(0, 0, 0, 0);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setImageBitmap(value.cover);
        }
        enable(previous, value.can(ControlPolicy.Command.PREVIOUS));
        enable(toggle, value.can(ControlPolicy.Command.TOGGLE));
        enable(next, value.can(ControlPolicy.Command.NEXT));
        boolean playing = value.stateKnown && value.playing;
        // Rebuilds the toggle glyph only when play state flips or the drawable was cleared, so
        // repeated renders in the same state allocate nothing.
        if (playing != playingIcon || toggle.getDrawable() == null) {
            toggle.setImageDrawable(icon(playing ? Icon.PAUSE : Icon.PLAY, Color.WHITE));
        }
        playingIcon = playing;
        toggle.setContentDescription(playing ? "暂停" : "播放");
        toggle.setTooltipText(playing ? "暂停" : "播放");
        String noticeText = !value.connected() ? "打开网易云音乐，播放一首歌即可连接"
                : value.message.contains("失败") || value.message.contains("不支持") ? value.message : "";
        notice.setText(noticeText);
        notice.setVisibility(noticeText.isEmpty() ? GONE : VISIBLE);
        // Calling this last means a full render also refreshes the clock and bar.
        updatePosition(value);
    }

    /**
     * Progress is scaled to the bar's 0..1000 range. Example: position 90000 ms of 240000 ms gives
     * 90000 * 1000 / 240000 = 375. A position past the end is clamped, so 250000 ms gives 1000. A
     * negative position or a non-positive length shows "--:--" where it applies and sets the bar
     * to 0.
     */
    void updatePosition(MusicBridge value) {
        long position = value.positionMs(), length = value.durationMs;
        elapsed.setText(position < 0 ? "--:--" : time(position));
        duration.setText(length > 0 ? time(length) : "--:--");
        progress.setProgress(position >= 0 && length > 0
                ? (int) (Math.min(position, length) * 1000d / length) : 0);
    }

    /**
     * Restyles the lyrics button as a toggle: orange text, icon and tinted fill when on, muted and
     * transparent when off. The selected flag and, from API 30 (R), the state description give the
     * on/off state to accessibility.
     */
    void lyricsEnabled(boolean enabled) {
        lyricsButton.setText("歌词");
        lyricsButton.setTextColor(enabled ? ORANGE : MUTED);
        lyricsButton.setBackground(ripple(enabled
                ? Color.rgb(255, 231, 199) : Color.TRANSPARENT, 14));
        // setCompoundDrawables draws at the drawable's own bounds, which icon() has already set to
        // 24dp; without those bounds the icon would have zero size.
        lyricsButton.setCompoundDrawables(icon(Icon.LYRICS, enabled ? ORANGE : MUTED), null, null, null);
        lyricsButton.setContentDescription(enabled ? "隐藏两行歌词" : "显示两行歌词");
        lyricsButton.setSelected(enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lyricsButton.setStateDescription(enabled ? "已开启" : "已关闭");
        }
    }

    /**
     * Disabled controls are also faded to 35% opacity, since plain ImageButtons give no visible
     * disabled look.
     */
    private void enable(View view, boolean value) {
        view.setEnabled(value);
        view.setAlpha(value ? 1f : 0.35f);
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, with negatives clamped to zero.
     * Example: 125432 ms is 125 s, which is "2:05". Locale.ROOT keeps the digits ASCII in every
     * locale.
     */
    private static String time(long value) {
        long seconds = Math.max(0, value) / 1000L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(getContext());
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }
    private TextView label(int size, int color) {
        TextView value = new TextView(getContext());
        value.setTextSize(size);
        value.setTextColor(color);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setIncludeFontPadding(false);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * The primary (center toggle) button gets a white glyph on an orange pill with radius 29, half
     * of its 58dp size, which makes it round. Secondary buttons use an ink glyph on a transparent
     * 16dp-radius shape.
     */
    private ImageButton iconButton(Icon icon, String description, boolean primary, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(icon(icon, primary ? Color.WHITE : INK));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(ripple(primary ? ORANGE : Color.TRANSPARENT, primary ? 29 : 16));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setOnClickListener(v -> action.run());
        if (primary) button.setElevation(dp(2));
        return button;
    }

    private Drawable icon(Icon icon, int color) {
        Drawable value = new ControlIcon(icon, color, dp(24));
        value.setBounds(0, 0, dp(24), dp(24));
        return value;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * A fixed brown ripple is laid over the colored shape. The white shape of the same radius
     * serves as the mask, so the ripple stays inside the rounded corners even when the fill is
     * transparent.
     */
    private Drawable ripple(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(35, 145, 75, 30)),
                shape(color, radius), shape(Color.WHITE, radius));
    }

    /**
     * Converts density-independent units to pixels, rounding to nearest. Example: at density 2.75,
     * dp(14) = 38.5, which rounds to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Vector glyphs drawn with one shared Paint and Path. Each draw maps the bounds onto a 24x24
     * unit grid, so every coordinate below is in those units.
     */
    private static final class ControlIcon extends Drawable {
        private final Icon kind;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ControlIcon(Icon kind, int color, int size) {
            this.kind = kind;
            this.size = size;
            paint.setColor(color);
            // Stroke width is in grid units and scales with the canvas; at 24dp bounds it stays
            // about 1.8dp.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            // Saving first lets restoreToCount undo the translate, the scale and the PREVIOUS
            // mirror, leaving the caller's canvas as it was.
            int saved = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // FILL cases change the shared paint's style, so STROKE is set again on every draw;
            // the path is reset for the same reason.
            paint.setStyle(Paint.Style.STROKE);
            path.reset();
            switch (kind) {
                case PREVIOUS:
                case NEXT: {
                    if (kind == Icon.PREVIOUS) {
                        // Mirrors the NEXT glyph horizontally, mapping x to 24 - x, so PREVIOUS is
                        // the same triangle and bar facing left.
                        canvas.translate(24, 0);
                        canvas.scale(-1, 1);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    path.moveTo(5, 6); path.lineTo(15, 12); path.lineTo(5, 18); path.close();
                    canvas.drawPath(path, paint);
                    canvas.drawRoundRect(17, 6, 19, 18, 1, 1, paint);
                    break;
                }
                case PLAY:
                    paint.setStyle(Paint.Style.FILL);
                    path.moveTo(9, 5); path.lineTo(20, 12); path.lineTo(9, 19); path.close();
                    canvas.drawPath(path, paint);
                    break;
                case PAUSE:
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(6, 5, 10, 19, 1, 1, paint);
                    canvas.drawRoundRect(14, 5, 18, 19, 1, 1, paint);
                    break;
                case SETTINGS: {
                    // Gear outline: 32 points, every 4-point group has two outer tooth points
                    for (int index = 0; index < 32; index++) {
                        // Starts at -π/2 so point 0 sits at the top, stepping 11.25 degrees.
                        // Positions 1 and 2 of each group of four sit on radius 9 and the rest on
                        // 7.4, giving 8 square-ish teeth.
                        double angle = Math.PI * 2 * index / 32 - Math.PI / 2;
                        float radius = index % 4 == 1 || index % 4 == 2 ? 9f : 7.4f;
                        float x = 12 + (float) Math.cos(angle) * radius;
                        float y = 12 + (float) Math.sin(angle) * radius;
                        if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    }
                    path.close();
                    canvas.drawPath(path, paint);
                    canvas.drawCircle(12, 12, 3, paint);
                    break;
                }
                case POWER:
                    // The arc runs from -50 to 230 degrees, leaving an 80 degree gap centered at
                    // the top (-90), and the vertical line passes through that gap.
                    canvas.drawArc(new RectF(5, 5, 19, 20), -50, 280, false, paint);
                    canvas.drawLine(12, 3, 12, 11, paint);
                    break;
                case COLLAPSE:
                    path.moveTo(6, 14); path.lineTo(12, 8); path.lineTo(18, 14); canvas.drawPath(path, paint);
                    break;
                case NOTE: {
                    path.moveTo(10, 17); path.lineTo(10, 6); path.lineTo(19, 4); path.lineTo(19, 15);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // The heads are filled after the stem path is stroked, because the style
                    // switch affects only later calls.
                    canvas.drawOval(4, 15, 10, 20, paint);
                    canvas.drawOval(13, 13, 19, 18, paint);
                    break;
                }
                case LYRICS:
                    canvas.drawRoundRect(3, 4, 21, 20, 3, 3, paint);
                    canvas.drawLine(7, 9, 17, 9, paint);
                    canvas.drawLine(7, 13, 17, 13, paint);
                    canvas.drawLine(7, 17, 13, 17, paint);
                    break;
            }
            canvas.restoreToCount(saved);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Reported as translucent because the glyphs cover only part of their bounds and the alpha
         * can be changed.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
