/*
 * Draws the pet from a sprite sheet of 192x208 cells. Each draw picks one row and frame from the
 * playback, wave, song-change jump and drag state that the owner sets through state, wave,
 * songChanged, dragging and animate. Each onDraw also asks a PlaybackComedy for an occasional
 * routine, fades the plain sprite by that routine's blend and passes the moment to ComedyDrawing
 * in a 230x250 coordinate space. It then draws floating notes or sleeping Zs. While animate is set
 * and the view is shown, each draw posts the next one, so the view keeps redrawing until animation
 * is switched off, the view is hidden or it is detached.
 */
package com.selnora.xiaokemusicpet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class PetView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Rect frame = new Rect();

    private final RectF target = new RectF();

    private final PlaybackComedy comedy = new PlaybackComedy();

    private final ComedyDrawing comedyDrawing = new ComedyDrawing();

    /**
     * Stays null if the asset cannot be opened or decoded, in which case onDraw skips the base
     * sprite but still draws the notes and any routine.
     */
    private Bitmap sprites;

    private boolean playing;

    private boolean known;

    private boolean dragging;

    private boolean movingRight = true;

    /**
     * Uptime deadlines in milliseconds; a wave or jump counts as active while its deadline is
     * later than SystemClock.uptimeMillis().
     */
    private long waveUntil;

    private long jumpUntil;

    /**
     * Diagnostic labels only: lastMotion is rewritten on every draw, while lastRoutine changes
     * only when a routine starts.
     */
    private String lastMotion = "NORMAL";

    private String lastRoutine = "NONE";

    private long routineStartedMs;

    private long routineStarts;

    private boolean animate = true;

    PetView(Context context) {
        super(context);
        setContentDescription("小壳：点一下展开音乐按钮，拖动移动，长按打开设置");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        try (InputStream input = context.getAssets().open("xiaoke-sprites.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turns off density scaling so the decoded bitmap keeps its source pixel sizes and the
            // 192x208 cell offsets in onDraw line up.
            options.inScaled = false;
            sprites = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException ignored) {
        }
    }

    void state(boolean playing, boolean known) {
        // Losing playback or track info cancels any running routine and its schedule, so the next
        // routine is timed afresh once both are true again.
        if (!playing || !known) comedy.reset();
        this.playing = playing;
        this.known = known;
        invalidate();
    }

    void wave() {
        // A wave is ignored while the song-change jump runs, so a jump is never cut short; an
        // accepted wave also cancels any routine.
        if (jumpUntil > SystemClock.uptimeMillis()) return;
        comedy.reset();
        waveUntil = SystemClock.uptimeMillis() + 700;
        invalidate();
    }

    void songChanged() {
        comedy.reset();
        // The 715 ms length also appears in onDraw, which subtracts it from jumpUntil to find when
        // the jump began; both values must change together.
        jumpUntil = SystemClock.uptimeMillis() + 715;
        invalidate();
    }

    void dragging(boolean dragging, boolean movingRight) {
        if (dragging) comedy.reset();
        this.dragging = dragging;
        this.movingRight = movingRight;
        invalidate();
    }

    void animate(boolean enabled) {
        animate = enabled;
        // Disabling does not invalidate: the next draw skips posting another frame, so the redraw
        // loop stops on its own.
        if (!enabled) comedy.reset();
        else invalidate();
    }

    String diagnostics() {
        // Motion reads INACTIVE whenever any condition for a routine is off, even if lastMotion
        // still holds an older value.
        return "playing=" + playing
                + "\nknown=" + known
                + "\nvisible=" + isShown()
                + "\nanimated=" + animate
                + "\ndragging=" + dragging
                + "\nmotion=" + (playing && known && animate && isShown() ? lastMotion : "INACTIVE")
                + "\nroutine=" + lastRoutine
                + "\nroutineStarts=" + routineStarts
                + "\nroutineStartedMs=" + routineStartedMs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        double now = SystemClock.uptimeMillis() / 1000.0;
        boolean waving = waveUntil > SystemClock.uptimeMillis();
        boolean jumping = jumpUntil > SystemClock.uptimeMillis();
        // A routine is allowed only while animating, shown, playing with known track info and not
        // waving, jumping or dragging; any false input makes sample reset its schedule.
        PlaybackComedy.Moment moment = comedy.sample(now, animate && isShown()
                && playing && known && !waving && !jumping && !dragging);
        // Blend rises from 0 to 1 as a routine fades in and falls back to 0 as it fades out, and
        // the base sprite's alpha drops by the same fraction.
        double transition = moment == null ? 0 : PlaybackComedy.Pose.at(moment).blend;
        lastMotion = moment == null ? "NORMAL" : moment.kind.name();
        // A routine reports age 0 on its first sample and again on any later sample in the same
        // uptime millisecond, so comparing against routineStartedMs counts each start once.
        if (moment != null && moment.age == 0 && routineStartedMs != (long) (now * 1000)) {
            routineStarts++;
            routineStartedMs = (long) (now * 1000);
            lastRoutine = moment.kind.name();
        }
        // Row priority is drag, then jump, then wave, then playing, then idle row 0; dragging uses
        // row 1 for rightward and row 2 for leftward movement.
        int row = dragging ? (movingRight ? 1 : 2) : jumping ? 4 : waving ? 3 : playing ? 7 : 0;
        // Frames run at 10 fps over 8 frames while dragging, 7 fps over 4 while waving and 6 fps
        // over 6 while playing, and idle holds frame 2. The jump plays once at 7 fps and then
        // holds frame 4; for example, 0.3 s in gives (int)(0.3*7) = 2.
        int frameIndex = dragging ? (int) (now * 10) % 8
                : jumping
                ? Math.min(4, (int) ((now - (jumpUntil - 715) / 1000.0) * 7))
                : waving ? (int) (now * 7) % 4
                : playing ? (int) (now * 6) % 6
                : 2;
        // While playing, the sprite bobs by up to 1.4% of the height; when not playing, it instead
        // breathes by scaling up to 1.2%.
        float jump = playing ? (float) Math.sin(now * 5) * h * .014f : 0;
        float pulse = playing ? 1f : 1f + (float) Math.sin(now * 2) * .012f;

        canvas.save();
        canvas.clipRect(0, 0, w, h);
        canvas.save();
        // Scale and tilt pivot on the horizontal centre, 80% of the way down the view.
        canvas.scale(pulse, pulse, w / 2, h * .80f);
        canvas.rotate(playing ? (float) Math.sin(now * 3) * 2.5f : 0, w / 2, h * .80f);
        target.set(w * .08f, h * .14f + jump, w * .92f, h * .94f + jump);
        if (sprites != null) {
            // Sprite sheet cells are 192x208, one row per pose.
            frame.set(frameIndex * 192, row * 208, (frameIndex + 1) * 192, (row + 1) * 208);
            paint.setAlpha((int) (255 * (1 - transition)));
            canvas.drawBitmap(sprites, frame, target, paint);
        }
        canvas.restore();
        if (moment != null) {
            canvas.save();
            // ComedyDrawing works in a 230x250 space, the same box that PlaybackComedy.Layout fits
            // the pose into, so this scale maps that box onto the view.
            canvas.scale(w / 230f, h / 250f);
            comedyDrawing.draw(canvas, sprites, moment);
            canvas.restore();
        }
        paint.setColor(Color.rgb(174, 99, 48));
        paint.setTextSize(w * .13f);
        paint.setFakeBoldText(true);
        if (playing) {
            for (int i = 0; i < 3; i++) {
                // Each note's t cycles from 0 to 1 every 2 s, offset per note, lifting the note by
                // up to 40% of the height while its alpha fades from 200 to 0; even notes sit on
                // the left and the odd one on the right.
                float t = (float) ((now * .5 + i * .32) % 1);
                paint.setAlpha((int) (200 * (1 - t)));
                canvas.drawText(i % 2 == 0 ? "♪" : "♫", w * (i % 2 == 0 ? .03f : .83f),
                        h * (.50f - t * .40f), paint);
            }
        } else if (!waving && !jumping && !dragging) {
            // Zs appear only when fully idle; each grows and drifts up and to the right over about
            // 3.1 s as it fades.
            for (int i = 0; i < 3; i++) {
                float t = (float) ((now * .32 + i * .33) % 1);
                paint.setAlpha((int) (210 * (1 - t)));
                paint.setTextSize(w * (.07f + t * .055f));
                canvas.drawText("Z", w * (.62f + t * .20f), h * (.20f - t * .13f), paint);
            }
        }
        paint.setAlpha(255);
        paint.setFakeBoldText(false);
        canvas.restore();
        if (animate && isShown()) {
            // Redraws at about 30 fps while anything moves and at 10 fps at rest.
            postInvalidateDelayed(playing || waving || jumping || dragging ? 33 : 100);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The null check covers a call that arrives during the View constructor, before this
        // class's field initializers have run.
        if (comedy != null && visibility != VISIBLE) comedy.reset();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (comedy != null && visibility != VISIBLE) comedy.reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing animate stops onDraw from posting further frames after detach.
        animate = false;
        comedy.reset();
        super.onDetachedFromWindow();
    }
}
