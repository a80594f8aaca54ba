/*
 * Produces client-side visuals for the Witch Knight skills: a pure blindness overlay, a timed
 * return-by-death closing and reopening of the view, and particle hands for Providence strikes and
 * grabs. Network-driven entry points (startReturnSequence, handleProvidence) store state in static
 * fields. tickClientEffects reads that state once per tick to spawn particles, and the GUI render
 * methods read it every frame. refreshLevel wipes strike, grab and return state whenever the
 * client level object changes, so entity ids are never looked up in a different level. The return
 * animation is timed with System.nanoTime, so it advances smoothly per frame rather than per tick.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.registry.ModEffects;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WitchKnightClientEffects {
    /**
     * Used for every hand particle except the top joint of the middle finger.
     */
    private static final DustParticleOptions PROVIDENCE_DUST =
            new DustParticleOptions(new Vector3f(0.24F, 0.02F, 0.42F), 0.95F);

    private static ClientLevel activeLevel;
    /**
     * The return animation runs only while both timing fields are positive, and zero means idle.
     * The snap fraction keeps its last value between sequences.
     */
    private static long returnStartedNanos;
    private static long returnDurationNanos;
    private static double returnSnapFraction = 0.42D;

    /**
     * -1 means no target. strikeVisualTicks counts down the frames left for the strike hand.
     */
    private static int strikeTargetId = -1;
    private static int strikeVisualTicks;
    private static int grabTargetId = -1;
    /**
     * Phase counter for the particle ripple. clearTransientState leaves it alone, so the ripple
     * just keeps advancing.
     */
    private static long particleTick;

    private WitchKnightClientEffects() {
    }

    public static boolean isPureBlind() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.hasEffect(ModEffects.getReference(ModEffects.PURE_BLINDNESS));
    }

    // ---- Return by Death -------------------------------------------------

    public static void startReturnSequence(int durationTicks, int snapTick) {
        // Durations below 1 become 1, which avoids dividing by zero. Example: 40 ticks and snap
        // tick 16 give 2,000,000,000 ns at 50 ms per tick and a snap fraction of 0.4. A snap tick
        // of 4 would give 0.1, which is clamped up to 0.15.
        int safeDuration = Math.max(1, durationTicks);
        returnStartedNanos = System.nanoTime();
        returnDurationNanos = safeDuration * 50_000_000L;
        returnSnapFraction = clamp((double) snapTick / safeDuration, 0.15D, 0.75D);
    }

    // ---- Providence ------------------------------------------------------

    public static void handleProvidence(int action, int targetEntityId) {
        // Action 0 shows a strike hand for 8 ticks. Action 1 holds a grab until it is released or
        // the target dies. Action 2 releases any grab when the id is negative, otherwise only a
        // matching grab. Other action values change nothing.
        refreshLevel();
        if (action == 0) { // strike
            strikeTargetId = targetEntityId;
            strikeVisualTicks = 8;
        } else if (action == 1) { // grab
            grabTargetId = targetEntityId;
        } else if (action == 2 && (targetEntityId < 0 || grabTargetId == targetEntityId)) {
            grabTargetId = -1;
        }
    }

    /**
     * The strike counter decrements even when the target is missing, so a strike never outlives
     * its 8 ticks. A grab clears itself as soon as its target is gone or dead.
     */
    public static void tickClientEffects() {
        refreshLevel();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            clearTransientState();
            return;
        }

        particleTick++;
        if (strikeVisualTicks > 0) {
            Entity target = level.getEntity(strikeTargetId);
            if (target instanceof LivingEntity living && living.isAlive()) {
                renderProvidenceHand(player, living, true);
            }
            --strikeVisualTicks;
            if (strikeVisualTicks <= 0) {
                strikeTargetId = -1;
            }
        }

        if (grabTargetId >= 0) {
            Entity target = level.getEntity(grabTargetId);
            if (target instanceof LivingEntity living && living.isAlive()) {
                renderProvidenceHand(player, living, false);
            } else {
                grabTargetId = -1;
            }
        }
    }

    // ---- GUI rendering ---------------------------------------------------

    public static void renderPureBlindness(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        var effect = player.getEffect(ModEffects.getReference(ModEffects.PURE_BLINDNESS));
        if (effect == null) {
            return;
        }

        // Sized from the window's scaled GUI dimensions.
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();

        // Fully opaque black over the whole screen.
        graphics.fill(0, 0, width, height, 0xFF000000);

        // Example: a 427x240 GUI gives max(4, 240/45 = 5) = 5 px borders.
        int edge = Math.max(4, Math.min(width, height) / 45);
        int purpleBlack = 0xFF09000E;
        graphics.fill(0, 0, width, edge, purpleBlack);
        graphics.fill(0, height - edge, width, height, purpleBlack);
        graphics.fill(0, edge, edge, height - edge, purpleBlack);
        graphics.fill(width - edge, edge, width, height - edge, purpleBlack);

        // Converts the remaining duration from ticks to seconds, using Locale.ROOT to keep a '.'
        // separator. Example: 30 ticks shows "1.5". A negative duration shows 0.0.
        String seconds = String.format(Locale.ROOT, "%.1f", Math.max(0, effect.getDuration()) / 20.0D);
        Component timer = Component.translatable("tensura_lower.skill.witch_knight.shamak.timer", seconds);
        graphics.drawCenteredString(minecraft.font, timer, width / 2, Math.max(8, height - 34), 0xC768FF);
    }

    public static void renderReturnByDeath(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (returnStartedNanos <= 0L || returnDurationNanos <= 0L) {
            return;
        }

        double progress = (double) (System.nanoTime() - returnStartedNanos) / returnDurationNanos;
        if (!Double.isFinite(progress) || progress >= 1.0D) {
            // Clearing both fields at the end stops all drawing until the next
            // startReturnSequence.
            returnStartedNanos = 0L;
            returnDurationNanos = 0L;
            return;
        }
        progress = clamp(progress, 0.0D, 1.0D);

        // The view closes from 0 to closeEnd, stays black until holdEnd, then reopens until 1.
        // Example with 0.42: holdEnd = min(0.72, 0.60) = 0.60, and at progress 0.21 the opening is
        // 1 - smoothStep(0.5) = 0.5. With 0.75, holdEnd is 0.72, which is below closeEnd, so there
        // is no hold phase and reopening starts straight after the close.
        double closeEnd = returnSnapFraction;
        double holdEnd = Math.min(0.72D, closeEnd + 0.18D);

        double opening;
        double darkness;
        if (progress < closeEnd) {
            double phase = smoothStep(progress / closeEnd);
            opening = 1.0D - phase;
            darkness = phase;
        } else if (progress < holdEnd) {
            opening = 0.0D;
            darkness = 1.0D;
        } else {
            double phase = smoothStep((progress - holdEnd) / (1.0D - holdEnd));
            opening = phase;
            darkness = 1.0D - phase;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        int centerX = width / 2;
        int centerY = height / 2;

        // The half-axes are 67% and 62% of the full screen size, so a fully open ellipse extends
        // past the edges. Example: width 427 gives halfWidth 286, which exceeds centerX 213, so no
        // black is drawn at the middle row.
        double halfWidth = width * 0.67D * opening;
        double halfHeight = height * 0.62D * opening;
        int blackAlpha = clamp((int) Math.round(248.0D * darkness), 0, 248);
        int purpleAlpha = clamp((int) Math.round(205.0D * darkness), 0, 205);
        int black = blackAlpha << 24;
        int purple = (purpleAlpha << 24) | 0x31004F;

        // Light purple haze over the whole screen.
        int hazeAlpha = clamp((int) Math.round(58.0D * darkness), 0, 58);
        graphics.fill(0, 0, width, height, (hazeAlpha << 24) | 0x100018);

        // Black out everything outside an elliptical opening, two rows at a time, with a purple rim.
        for (int y = 0; y < height; y += 2) {
            // Tiny heights count as outside, which avoids dividing by a near-zero value. The row
            // midpoint y + 1 is measured against the vertical half-axis.
            double normalizedY = halfHeight <= 0.5D ? 2.0D : Math.abs((y + 1.0D) - centerY) / halfHeight;
            // Uses the ellipse equation x = a·sqrt(1 - (y/b)²). Example: a normalized y of 0.6
            // gives sqrt(0.64) = 0.8, so the row stays open for 80% of halfWidth.
            int openHalfWidth = normalizedY >= 1.0D
                    ? 0
                    : (int) Math.round(halfWidth * Math.sqrt(1.0D - normalizedY * normalizedY));
            int leftEdge = clamp(centerX - openHalfWidth, 0, width);
            int rightEdge = clamp(centerX + openHalfWidth, 0, width);
            // Each side is only filled when the opening stops short of the screen edge.
            if (leftEdge > 0) {
                graphics.fill(0, y, leftEdge, Math.min(height, y + 2), black);
            }
            if (rightEdge < width) {
                graphics.fill(rightEdge, y, width, Math.min(height, y + 2), black);
            }
            // Adds a rim about 3 px wide straddling each opening edge. It is skipped for openings
            // of 2 px or less and when fully transparent.
            if (openHalfWidth > 2 && purpleAlpha > 0) {
                graphics.fill(Math.max(0, leftEdge - 2), y, Math.min(width, leftEdge + 1),
                        Math.min(height, y + 2), purple);
                graphics.fill(Math.max(0, rightEdge - 1), y, Math.min(width, rightEdge + 2),
                        Math.min(height, y + 2), purple);
            }
        }
    }

    // ---- Client-side Providence context -----------------------------------

    private static void renderProvidenceHand(LocalPlayer player, LivingEntity target, boolean striking) {
        // Draws a wavy dust line from just in front of the player, at 62% of bounding-box height
        // and 0.35 along the view, to the target at 55% of its height. Strikes use 18 segments
        // with a larger ripple, grabs 13. Then a seven-particle palm and five three-joint fingers
        // are drawn at the target.
        ClientLevel level = (ClientLevel) player.level();
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.62D, 0.0D)
                .add(look.scale(0.35D));
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        Vec3 line = end.subtract(origin);

        int segments = striking ? 18 : 13;
        for (int index = 1; index <= segments; index++) {
            double t = index / (double) segments;
            Vec3 point = origin.add(line.scale(t));
            double ripple = Math.sin(particleTick * 0.72D + index * 1.31D) * (striking ? 0.045D : 0.025D);
            level.addParticle(PROVIDENCE_DUST, point.x + ripple, point.y + ripple * 0.35D, point.z - ripple, 0.0D, 0.0D, 0.0D);
        }

        // The horizontal perpendicular to the view degenerates when looking straight up or down,
        // so it falls back to the x axis.
        Vec3 side = new Vec3(-look.z, 0.0D, look.x);
        if (side.lengthSqr() < 0.0001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);

        for (int palm = 0; palm < 7; palm++) {
            // Palm particles sit at side offsets from -0.165 to 0.165, and fingers from -0.15 to
            // 0.15, rising 0.075 per joint.
            double sideOffset = (palm - 3) * 0.055D;
            level.addParticle(PROVIDENCE_DUST,
                    end.x + side.x * sideOffset,
                    end.y + 0.02D * Math.sin(particleTick + palm),
                    end.z + side.z * sideOffset,
                    0.0D, 0.0D, 0.0D);
        }
        for (int finger = 0; finger < 5; finger++) {
            double sideOffset = (finger - 2) * 0.075D;
            for (int joint = 1; joint <= 3; joint++) {
                Vec3 point = end.add(side.scale(sideOffset)).add(up.scale(joint * 0.075D));
                level.addParticle(finger == 2 && joint == 3 ? ParticleTypes.PORTAL : PROVIDENCE_DUST,
                        point.x, point.y, point.z, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Computes the cubic 3t² - 2t³ on the clamped input. Example: 0.25 gives 0.0625 × 2.5 =
     * 0.15625.
     */
    private static double smoothStep(double value) {
        double clamped = clamp(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Compares by identity, so leaving a world (null) or loading a new level both count as a
     * change and clear state.
     */
    private static void refreshLevel() {
        ClientLevel currentLevel = Minecraft.getInstance().level;
        if (currentLevel == activeLevel) {
            return;
        }
        activeLevel = currentLevel;
        clearTransientState();
    }

    /**
     * Leaves particleTick and returnSnapFraction as they are.
     */
    private static void clearTransientState() {
        strikeTargetId = -1;
        strikeVisualTicks = 0;
        grabTargetId = -1;
        returnStartedNanos = 0L;
        returnDurationNanos = 0L;
    }
}
