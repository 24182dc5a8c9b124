/*
 * Draws one frame of a comic pose for a playback moment. PlaybackComedy supplies the pose (atlas
 * cell, blend, lift, angle) and the layout (center and size), and this class paints a ground
 * shadow, the rotated atlas cell and props that depend on the moment's kind into one translucent
 * 230 x 250 layer. One Paint and two rectangles are reused across calls, and each helper sets the
 * paint settings it needs before it draws.
 */
package com.selnora.xiaokemusicpet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** Paints expressive atlas poses and their props over a translucent layer. */
final class ComedyDrawing {
    private static final int GOLD = Color.rgb(255, 195, 84);
    private static final int PINK = Color.rgb(246, 155, 117);
    private static final int MINT = Color.rgb(131, 199, 181);

    /**
     * Shared by every stroke, oval and bitmap; each helper overwrites colour, style and width, so
     * no call relies on what the previous one left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();

    void draw(Canvas canvas, Bitmap atlas, PlaybackComedy.Moment moment) {
        PlaybackComedy.Pose pose = PlaybackComedy.Pose.at(moment);
        // A fully faded pose or a missing atlas returns before any layer is saved, so the canvas
        // is left untouched.
        if (pose.blend <= 0 || atlas == null) return;
        PlaybackComedy.Layout layout = new PlaybackComedy.Layout(moment, pose);

        // Blend becomes the layer alpha by truncation, so a blend of 0.5 gives 127, and shadow,
        // pose and props all fade together.
        int opacity = (int) (255 * pose.blend);
        int restore = canvas.saveLayerAlpha(0, 0, 230, 250, opacity);
        // The shadow is drawn before the rotation so it stays level whatever the pose angle; props
        // come after restore() for the same reason.
        drawShadow(canvas, pose.lift);
        canvas.save();
        canvas.rotate((float) pose.angle, (float) layout.centerX, (float) layout.centerY);
        drawPose(canvas, atlas, pose, layout);
        canvas.restore();
        drawProps(canvas, moment, layout, pose);
        // Pops the alpha layer and anything still saved above it.
        canvas.restoreToCount(restore);
    }

    private void drawPose(Canvas canvas, Bitmap atlas, PlaybackComedy.Pose pose,
                          PlaybackComedy.Layout layout) {
        // Atlas cells are 192 x 208 pixels.
        int left = pose.frame * 192;
        // Frame picks the column and row picks the band, so frame 2 in row 1 reads the source
        // rectangle from (384, 208) to (576, 416).
        int top = pose.row * 208;
        source.set(left, top, left + 192, top + 208);
        // The cell is stretched into a box of the layout's size centred on its center, which is
        // also the rotation pivot.
        target.set((float) (layout.centerX - layout.width / 2.0), (float) (layout.centerY - layout.height / 2.0),
                (float) (layout.centerX + layout.width / 2.0), (float) (layout.centerY + layout.height / 2.0));
        // Strokes leave the shared paint in STROKE style with a prop colour, and these resets keep
        // the bitmap fully opaque inside the layer.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.drawBitmap(atlas, source, target, paint);
    }

    private void drawShadow(Canvas canvas, double lift) {
        // The horizontal radius shrinks as the pose rises: a lift of 10 gives 34 instead of 37.
        oval(canvas, MINT, 115.0, 241.0, 37.0 - lift * 0.3, 4.0);
    }

    private void drawProps(Canvas canvas, PlaybackComedy.Moment moment,
                           PlaybackComedy.Layout layout, PlaybackComedy.Pose pose) {
        double t = moment.age;
        double cx = layout.centerX;
        switch (moment.kind) {
            default:
                // Default props are two chevrons at x 24 and x 206, each bobbing 15 px around y
                // 113; adding side to the phase keeps the two out of step.
                for (int side = -1; side <= 1; side += 2) {
                    double x = 115 + side * 91;
                    double y = 113 + 15 * Math.sin(t * 13 + side);
                    double inner = x - side * 6;
                    stroke(canvas, PINK, x, y - 12, inner, y, 2.5f);
                    stroke(canvas, GOLD, inner, y, x, y + 12, 2.5f);
                }
                break;
            case SPRING:
                // flex is 1 at t = 0 and every 0.68 s, and 0 halfway (0.34 s), moving the foot
                // marks from 45 out to 65 px from center and widening their ovals from 7 to 12.
                double flex = 1.0 - Math.abs(Math.sin(t * Math.PI / 0.68));
                for (int side = -1; side <= 1; side += 2) {
                    double base = cx + side * (45 + flex * 20);
                    stroke(canvas, side < 0 ? GOLD : PINK, base, 228, base + side * 12, 216, 2.3f);
                    oval(canvas, side < 0 ? GOLD : PINK, base, 238, 7 + flex * 5, 3);
                    stroke(canvas, MINT, cx + side * 28, 170, cx + side * 28, 145 - pose.lift, 1.8f);
                }
                break;
            case STOMP:
                double open = 1.0 - Math.abs(Math.sin(t * Math.PI / 0.48));
                // A nested layer fades the dust strokes by open squared, so they vanish quickly
                // between the 0.48 s beats; open 0.5 gives alpha 63, which is applied on top of
                // the pose opacity.
                int restore = canvas.saveLayerAlpha(0, 0, 230, 250, (int) (255 * open * open));
                for (int side = -1; side <= 1; side += 2) {
                    stroke(canvas, GOLD, cx + side * 47, 237, cx + side * 47 + side * 13, 227, 2.6f);
                    stroke(canvas, PINK, cx + side * 47 + side * 4, 243, cx + side * 47 + side * 20, 241, 2f);
                }
                canvas.restoreToCount(restore);
                break;
            case HELICOPTER:
                // Three stars 120 degrees apart orbit an ellipse with radii 77 and 24 around (115,
                // 131), moving at 10 radians per second.
                for (int i = 0; i < 3; i++) {
                    double angle = t * 10 + i * Math.PI * 2 / 3;
                    double x = 115 + Math.cos(angle) * 77;
                    double y = 131 + Math.sin(angle) * 24;
                    star(canvas, i % 2 == 0 ? GOLD : PINK, x, y);
                    stroke(canvas, MINT, x - 9, y + 6, x + 5, y + 6, 2f);
                }
                break;
            case HANDSTAND:
                for (int i = 0; i < 3; i++) {
                    double angle = t * 8 + i * Math.PI * 2 / 3;
                    star(canvas, i % 2 == 0 ? GOLD : PINK, 115 + Math.cos(angle) * 59, 50 + Math.sin(angle) * 13);
                }
                // The ring under the figure has a half-width that varies between 19 and 27 px.
                oval(canvas, PINK, cx, 236, 23 + Math.sin(t * 16) * 4, 5);
                break;
            case CRAB:
                // Direction flips each half of a 1.1 s cycle; at t = 0 it is 1, so the first line
                // runs from cx - 56 to cx - 68, and the lines are mirrored when it turns negative.
                int direction = Math.cos(t * Math.PI * 2 / 1.1) >= 0 ? 1 : -1;
                for (int i = 0; i < 3; i++) {
                    double x = cx - direction * (56 + i * 8);
                    double y = 203 - i * 11;
                    stroke(canvas, i % 2 == 0 ? MINT : GOLD, x, y, x - direction * (12 + i * 2), y, 2.4f);
                }
                break;
        }
    }

    private void star(Canvas canvas, int color, double x, double y) {
        stroke(canvas, color, x - 5, y, x + 5, y, 2.4f);
        stroke(canvas, color, x, y - 5, x, y + 5, 2.4f);
    }

    private void stroke(Canvas canvas, int color, double ax, double ay, double bx, double by, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        canvas.drawLine((float) ax, (float) ay, (float) bx, (float) by, paint);
    }

    private void oval(Canvas canvas, int color, double cx, double cy, double rx, double ry) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        canvas.drawOval((float) (cx - rx), (float) (cy - ry), (float) (cx + rx), (float) (cy + ry), paint);
    }
}
