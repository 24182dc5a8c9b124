/*
 * Draws the current and upcoming lyric line over an optional rounded background. update pulls the
 * line pair and the background, transparency and font-size preferences from LyricsController and
 * stores them in fields. It invalidates only when something changed, and onDraw then renders
 * purely from those fields. Text color follows the background's luminance, and in transparent mode
 * each line gets a dark outline so it stays readable over other content.
 */
package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.Objects;

/** Two-line lyric overlay; state is cached in update() and drawn without calling the controller. */
final class LyricsView extends View {
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private LyricsModel.Pair pair = new LyricsModel.Pair("", "");
    private boolean transparent;
    private int background = Color.rgb(45, 35, 31);
    /**
     * Font size in sp, kept within 14 to 30 by update.
     */
    private int currentSize = 18;

    LyricsView(Context context) {
        super(context);
        // Marked important so the content description set in update, both lines joined by a
        // newline, is announced.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void update(LyricsController controller) {
        LyricsModel.Pair next = controller.pair();
        boolean nextTransparent = controller.preferences.getBoolean("lyrics_transparent",
                false);
        int nextBackground = controller.preferences.getInt("lyrics_background",
                Color.rgb(45, 35, 31));
        // Clamps the stored size: 40 becomes 30 and 10 becomes 14.
        int nextSize = Math.max(14, Math.min(30, controller.preferences.getInt("lyrics_font", 18)));
        // Returning early when nothing changed avoids a redraw and a content-description reset.
        if (Objects.equals(pair, next) && transparent == nextTransparent
                && background == nextBackground && currentSize == nextSize) return;
        pair = next;
        transparent = nextTransparent;
        background = nextBackground;
        currentSize = nextSize;
        setContentDescription(pair.current() + "\n" + pair.next());
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!transparent) {
            fill.setColor(background);
            bounds.set(0f, 0f, getWidth(), getHeight());
            canvas.drawRoundRect(bounds, dp(15f), dp(15f), fill);
        }
        // Rec. 709 luma weights on 0 to 255 channels; the default brown scores 45*0.2126 +
        // 35*0.7152 + 31*0.0722 ≈ 36.8, below 155, so text is white, while the cream preset scores
        // about 246 and gets dark brown.
        double luminance = Color.red(background) * 0.2126
                + Color.green(background) * 0.7152 + Color.blue(background) * 0.0722;
        int color = transparent || luminance < 155 ? Color.WHITE : Color.rgb(54, 34, 23);
        drawLine(canvas, pair.current(), currentSize, getHeight() * 0.42f, true, color);
        // The second line uses two thirds of the size in integer math, e.g. 18 becomes 12 and 20
        // becomes 13, and sits lower at 80% of the height.
        drawLine(canvas, pair.next(), currentSize * 2 / 3, getHeight() * 0.8f, false, color);
    }

    private void drawLine(Canvas canvas, String value, int requested, float baseline,
                          boolean bold, int color) {
        // Converts sp to pixels but caps the result at 42% of the view height so a large font
        // cannot overflow a short view.
        float size = Math.min(getHeight() * 0.42f, requested * getResources()
                .getDisplayMetrics().scaledDensity);
        text.setTextSize(size);
        text.setFakeBoldText(bold);
        text.setTextAlign(Paint.Align.CENTER);
        // Truncates with an ellipsis to the width minus 22dp of margin; the max guards against a
        // negative width before layout.
        CharSequence fitted = TextUtils.ellipsize(value, text,
                Math.max(0f, getWidth() - dp(22f)), TextUtils.TruncateAt.END);
        // Transparent mode first strokes a 2.5dp dark outline, then the fill pass below paints the
        // text color on top of it.
        if (transparent) {
            text.setColor(Color.rgb(30, 23, 20));
            text.setStyle(Paint.Style.STROKE);
            text.setStrokeWidth(dp(2.5f));
            canvas.drawText(fitted.toString(), getWidth() / 2f, baseline, text);
        }
        // The shared paint may still be in stroke mode from the outline pass, so the style must be
        // reset before filling.
        text.setStyle(Paint.Style.FILL);
        text.setColor(color);
        canvas.drawText(fitted.toString(), getWidth() / 2f, baseline, text);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
