/*
 * Times occasional playback routines and turns each one into pose numbers. sample is called once
 * per frame with a clock in seconds. The first eligible call schedules a routine 6 to 8 s ahead; a
 * due routine then runs for its kind's duration before the next one is scheduled, and an
 * ineligible call clears the timing. Pose.at maps a Moment to a sprite row, frame, scale,
 * rotation, offset, lift and fade, and Layout fits that pose's rotated 192x208 cell into a 230x250
 * box.
 */
package com.selnora.xiaokemusicpet;

import java.util.Random;

final class PlaybackComedy {

    enum Kind { JELLY, HELICOPTER, STOMP, SPRING, HANDSTAND, CRAB }

    static final class Moment {

        final Kind kind;

        /**
         * Seconds since the routine started; 0 on the sample that starts it.
         */
        final double age;

        Moment(Kind kind, double age) {
            this.kind = kind;
            this.age = age;
        }
    }

    private static final Kind[] KINDS = Kind.values();

    private final Random random;

    /**
     * NaN means no next routine is scheduled, and startedAt is NaN while no routine is running.
     */
    private double nextAt = Double.NaN;

    private double startedAt = Double.NaN;

    /**
     * Kept across reset so the next pick still differs from the last one; it is also the kind of
     * the running routine.
     */
    private Kind previous;

    /**
     * Passing a seeded Random makes both the routine choice and the spacing repeatable.
     */
    PlaybackComedy(Random random) {
        this.random = random;
    }

    PlaybackComedy() {
        this(new Random());
    }

    /**
     * Routine lengths in seconds; STOMP takes the default 3.8.
     */
    static double duration(Kind kind) {
        switch (kind) {
            case JELLY:
            case CRAB:
                return 3.2;
            case HELICOPTER:
            case HANDSTAND:
                return 3.6;
            case SPRING:
                return 3.4;
            default:
                return 3.8;
        }
    }

    void reset() {
        startedAt = Double.NaN;
        nextAt = Double.NaN;
    }

    private void schedule(double now) {
        nextAt = now + 6 + random.nextDouble() * 2;
    }

    Moment sample(double seconds, boolean eligible) {
        if (!eligible || !Double.isFinite(seconds)) {
            reset();
            return null;
        }
        if (!Double.isNaN(startedAt)) {
            // A running routine continues while the clock is within its duration; a clock that
            // moved backwards also ends it.
            if (seconds >= startedAt && seconds - startedAt < duration(previous)) {
                return new Moment(previous, seconds - startedAt);
            }
            startedAt = Double.NaN;
            // The gap to the next routine is counted from the end of this one.
            schedule(seconds);
        }
        // The first eligible sample, or the first after a reset, only schedules, so a routine
        // never starts at the instant playback becomes eligible.
        if (Double.isNaN(nextAt)) schedule(seconds);
        if (seconds < nextAt) return null;
        // After the first pick, adding 1 plus 0..4 to the previous ordinal modulo 6 never lands on
        // the same kind; for example, previous HELICOPTER (1) with nextInt 3 gives (1+1+3)%6 = 5,
        // which is CRAB.
        previous = previous == null
                ? KINDS[random.nextInt(KINDS.length)]
                : KINDS[(previous.ordinal() + 1 + random.nextInt(KINDS.length - 1)) % KINDS.length];
        startedAt = seconds;
        return new Moment(previous, 0);
    }

    static final class Pose {

        final int row;

        final int frame;

        final double scaleX;

        final double scaleY;

        final double angle;

        final double offsetX;

        final double lift;

        final double blend;

        private Pose(int row, int frame, double scaleX, double scaleY, double angle,
                     double offsetX, double lift, double blend) {
            this.row = row;
            this.frame = frame;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
            this.offsetX = offsetX;
            this.lift = lift;
            this.blend = blend;
        }

        static Pose at(Moment moment) {
            double age = clamp(moment.age, 0, duration(moment.kind));
            // Blend eases in over the first 0.40 s and out over the last 0.40 s and stays 1 in
            // between; at age 0.2 the ratio is 0.5, and smooth keeps it at 0.5.
            double blend = smooth(clamp(Math.min(age, duration(moment.kind) - age) / .40, 0, 1));
            double phase = Math.PI * age;
            // sideways swings with a 0.48 s period, vertical bounces between 0 and 1 with the same
            // period, cycle steps once per 0.48 s and bell bounces every 0.68 s.
            double sideways = Math.sin(2 * phase / .48);
            double vertical = Math.abs(Math.sin(phase / .48));
            int cycle = (int) (age / .48);
            double bell = Math.abs(Math.sin(phase / .68));
            // yaw eases over 0.55 s at each end and scales the HANDSTAND rotation, turning the
            // sprite to about 180 degrees and back.
            double yaw = smooth(clamp(Math.min(age,
                    duration(moment.kind) - age) / .55, 0, 1));
            switch (moment.kind) {
                case JELLY:
                    return new Pose(3, (int) (age * 12) % 4,
                            1 + .19 * sideways, 1 - .18 * sideways,
                            24 * sideways, 9 * sideways, 8 * vertical, blend);
                case SPRING:
                    // SPRING trades width for height: at bell 0 the scale is 1.28 by 0.64, and at
                    // bell 1 it is 0.84 by 1.29 with a lift of 43.
                    return new Pose(4, (int) (age * 13) % 5,
                            1.28 - .44 * bell, .64 + .65 * bell,
                            7 * sideways, 0, 43 * bell, blend);
                case STOMP:
                    double squash = 1 - vertical;
                    // STOMP switches between rows 2 and 1 on each 0.48 s cycle.
                    return new Pose(cycle % 2 == 0 ? 2 : 1, (int) (age * 16) % 8,
                            1 + .13 * squash, 1 - .17 * squash,
                            16 * Math.sin(phase / .48), 23 * Math.sin(phase / .96),
                            30 * vertical, blend);
                case HANDSTAND:
                    return new Pose(7, (int) (age * 19) % 6, .91, .91,
                            yaw * (180 + 19 * Math.sin(2 * phase / .42)),
                            10 * sideways, 9 * vertical, blend);
                case HELICOPTER:
                    // HELICOPTER eases through three full turns, 1080 degrees, between 0.4 s and
                    // 3.2 s of its 3.6 s run.
                    return new Pose(3, (int) (age * 14) % 4, .78, .78,
                            360 * 3 * smooth(clamp((age - .4) / 2.8, 0, 1)),
                            9 * Math.sin(2 * phase), 28 * Math.sin(phase / 3.6), blend);
                default:
                    // The default, CRAB, slides with a 1.1 s period and uses row 1 while the
                    // offset rises (cosine non-negative) and row 2 while it falls, so the row
                    // follows the direction of travel.
                    return new Pose(Math.cos(2 * phase / 1.1) >= 0 ? 1 : 2, (int) (age * 23) % 8,
                            1.23 + .06 * sideways, .70 - .05 * sideways,
                            10 * sideways, 32 * Math.sin(2 * phase / 1.1), 5 * vertical, blend);
            }
        }
    }

    static final class Layout {

        final double width;

        final double height;

        final double boundsWidth;

        final double boundsHeight;

        final double centerX;

        final double centerY;

        Layout(Moment moment, Pose pose) {
            double angle = Math.toRadians(pose.angle);
            double width = 192 * pose.scaleX;
            double height = 208 * pose.scaleY;
            // Axis-aligned bounds of the scaled cell after rotation.
            double boundsWidth = Math.abs(width * Math.cos(angle))
                    + Math.abs(height * Math.sin(angle));
            double boundsHeight = Math.abs(width * Math.sin(angle))
                    + Math.abs(height * Math.cos(angle));
            // fit only ever shrinks, to 218x238, which is the 230x250 box less 6 on each side;
            // CRAB is held to 154 wide to leave room for its slide. At 45 degrees and scale 0.78
            // both bounds are about 220.6, giving a fit of 218/220.6 ≈ 0.988.
            double fit = Math.min(1, Math.min((218 - (moment.kind == Kind.CRAB ? 64 : 0))
                    / boundsWidth, 238 / boundsHeight));
            this.width = width * fit;
            this.height = height * fit;
            this.boundsWidth = boundsWidth * fit;
            this.boundsHeight = boundsHeight * fit;
            // Travel is the free space on each side minus a 6 unit margin, so offsets cannot push
            // the bounds out of the box.
            double travelX = Math.max(0, (230 - this.boundsWidth) / 2 - 6);
            double travelY = Math.max(0, (250 - this.boundsHeight) / 2 - 6);
            centerX = 115 + clamp(pose.offsetX, -travelX, travelX);
            // Unclamped, this puts the bottom of the scaled cell at 244 minus lift, which is 6
            // above the box floor, raised by lift.
            centerY = 125 + clamp(125 - this.height / 2 - pose.lift - 6,
                    -travelY, travelY);
        }
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }

    private static double smooth(double value) {
        // Smoothstep: 0 and 1 map to themselves with zero slope at both ends, and 0.5 stays 0.5.
        return value * value * (3 - 2 * value);
    }
}
