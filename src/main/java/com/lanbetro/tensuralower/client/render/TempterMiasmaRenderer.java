/*
 * Keeps a static client-side table of miasma visuals, keyed by visual kind plus source entity id.
 * receive fills the table from JSON payloads, and refresh prunes expired entries and empties the
 * table whenever the client level changes. After particles each frame, render draws every live
 * visual as translucent colored quads: clouds of billows with rising spirals around a center, or a
 * three-strand helix tether for the bind kind. renderCharge draws a HUD progress bar from the
 * local player's charge entry. Each entry point calls refresh first, so all three work on the same
 * pruned map for the current level.
 */
package com.lanbetro.tensuralower.client.render;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/** Client-side miasma visuals driven by skill packets, kept until their ticks run out. */
@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class TempterMiasmaRenderer {
    /**
     * birth is the tick the animation counts age from, received is the game time of the latest
     * payload, until is the expiry tick, and progress is the counter sent by the server.
     */
    private record Visual(String kind, int source, int target, Vec3 center, double radius, long birth,
                          long received, long until, int progress) {
    }

    /**
     * Insertion order decides eviction. Re-putting an existing key keeps its original position, so
     * the oldest entry is the first one inserted, not the least recently updated.
     */
    private static final Map<String, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * The level the map's entries belong to. A change of level clears the map.
     */
    private static ClientLevel visualLevel;

    private TempterMiasmaRenderer() {
    }

    public static void receive(final JsonObject payload) {
        // Refreshing first ensures a payload arriving after a level change is not mixed with
        // entries from the old level.
        refresh();
        if (visualLevel == null) {
            return;
        }
        final String kind = payload.get("visual").getAsString();
        final int source = payload.get("source").getAsInt();
        final String key = kind + ":" + source;
        // Ticks are clamped to 0..240: 500 becomes 240 and -3 becomes 0. A total of zero serves as
        // a removal request for that key.
        final int total = Math.min(240, Math.max(0, payload.get("ticks").getAsInt()));
        if (total == 0) {
            VISUALS.remove(key);
            return;
        }
        final long now = visualLevel.getGameTime();
        // An update to an existing key keeps its birth, so the growth animation does not restart.
        long birth = VISUALS.get(key) == null ? now : VISUALS.get(key).birth;
        // A field's birth is back-dated by the server progress, so its age matches the server's.
        // Progress 6 received at tick 1000 gives birth 994.
        if (kind.equals("field")) {
            birth = now - payload.get("progress").getAsInt();
        }
        // Radius is clamped to 0..12 blocks, and the visual expires at now plus the clamped tick
        // total.
        VISUALS.put(key, new Visual(kind, source, payload.get("target").getAsInt(), new Vec3(
                payload.get("x").getAsDouble(), payload.get("y").getAsDouble(), payload.get("z").getAsDouble()),
                Math.min(12.0D, Math.max(0.0D, payload.get("radius").getAsDouble())), birth, now, now + total,
                payload.get("progress").getAsInt()));
        // Caps the table at 128 entries by removing from the front of the iteration order.
        while (VISUALS.size() > 128) {
            final var it = VISUALS.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    private static void refresh() {
        final var level = Minecraft.getInstance().level;
        if (level != visualLevel) {
            VISUALS.clear();
            visualLevel = level;
        }
        if (level != null) {
            // An entry expires on the tick its until value is reached, not after it.
            VISUALS.values().removeIf(v -> level.getGameTime() >= v.until);
        }
    }

    public static void renderCharge(final GuiGraphics graphics) {
        refresh();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        final Visual visual = VISUALS.get("charge:" + mc.player.getId());
        if (visual == null) {
            return;
        }
        // Ticks since the last payload, used to advance progress locally between packets.
        final int local = (int) (visualLevel.getGameTime() - visual.received);
        // Only a server-reported 40 counts as ready. The local estimate stops at 39; for example,
        // progress 30 with 15 local ticks gives 39.
        final int progress = visual.progress >= 40 ? 40 : Math.min(39, visual.progress + local);
        // The bar is 144 pixels wide, centered horizontally and 29 pixels below the screen center.
        final int x = graphics.guiWidth() / 2 - 72;
        final int y = graphics.guiHeight() / 2 + 29;
        graphics.fill(x, y, x + 144, y + 4, 0xD0190D24);
        // Multiplying before dividing keeps the integer width exact; progress 20 gives 144 × 20 /
        // 40 = 72 pixels.
        graphics.fill(x, y, x + 144 * progress / 40, y + 4, progress >= 40 ? 0xFFE6BAFF : 0xFF9D46C4);
        final var text = Component.translatable(progress >= 40
                ? "tensura_lower.skill.tempter.distortion.ready"
                : "tensura_lower.skill.tempter.distortion.forming");
        graphics.drawCenteredString(mc.font, text, graphics.guiWidth() / 2, y + 8, 0xE5BEFF);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        // Drawing only at this stage places the miasma after particles. Other stages return at
        // once, so the visuals are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        refresh();
        if (visualLevel == null || VISUALS.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so motion stays smooth between ticks.
        final double now = visualLevel.getGameTime() + partialTick;
        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack pose = event.getPoseStack();
        if (pose == null) {
            return;
        }
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One buffer collects the quads of all visuals and is flushed once at the end.
        final VertexConsumer out = buffers.getBuffer(FogType.MIASMA);
        pose.pushPose();
        try {
            // Moving the origin to camera space lets world coordinates be passed straight to the
            // vertices.
            pose.translate(-camera.x, -camera.y, -camera.z);
            final Matrix4f matrix = pose.last().pose();
            for (final Visual visual : VISUALS.values()) {
                final Entity source = visualLevel.getEntity(visual.source);
                Vec3 center = visual.center;
                // Field and pulse stay at the sent center. Every other kind follows its source
                // entity and is skipped while that entity is not loaded.
                if (!visual.kind.equals("field") && !visual.kind.equals("pulse")) {
                    if (source == null) {
                        continue;
                    }
                    center = source.getPosition(partialTick);
                }
                // Visuals whose center is more than 96 blocks from the camera are skipped.
                if (center.distanceToSqr(camera) > 96.0D * 96.0D) {
                    continue;
                }
                final double age = now - visual.birth;
                // Fade ramps down over the last 8 ticks; with 4 ticks left it is 0.5.
                float fade = (float) Math.min(1.0D, Math.max(0.0D, (visual.until - now) / 8.0D));
                if (visual.kind.equals("bind")) {
                    final Entity target = visualLevel.getEntity(visual.target);
                    // A bind draws only the tether, from the source's eyes to 60 percent of the
                    // target's height, and never a cloud.
                    if (source != null && target != null) {
                        tether(matrix, out, source.getEyePosition(partialTick),
                                target.getPosition(partialTick).add(0.0D, target.getBbHeight() * 0.6D, 0.0D), now, fade);
                    }
                    continue;
                }
                double radius = visual.radius;
                if (visual.kind.equals("charge")) {
                    // Charge grows the radius from 40 percent to full over 40 progress ticks.
                    // Progress 20 received just now gives charge 0.5 and factor 0.7. Fade is
                    // pinned at 0.65, so a charge never fades out.
                    final double charge = Math.min(1.0D, (visual.progress + now - visual.received) / 40.0D);
                    radius *= 0.4D + 0.6D * charge;
                    fade = 0.65F;
                } else if (visual.kind.equals("field")) {
                    // A field grows to full size over 12 ticks and never starts below 5 percent.
                    radius *= Math.min(1.0D, Math.max(0.05D, age / 12.0D));
                } else if (visual.kind.equals("pulse")) {
                    // A pulse expands from nothing to full radius over 20 ticks.
                    radius *= Math.min(1.0D, age / 20.0D);
                }
                final boolean target = visual.kind.equals("thrall") || visual.kind.equals("broken");
                // Thrall and broken kinds take their height from the source entity, which is
                // non-null here because those kinds were skipped above when it was missing. Other
                // kinds derive height from the radius: radius 5 gives 4.4, capped to 4.2.
                final double height = target ? Math.max(1.0D, source.getBbHeight()) : Math.min(4.2D, radius * 0.8D + 0.4D);
                final int folds = target ? 3 : 9;
                for (int i = 0; i < folds; i++) {
                    // Stepping each puff by about 137.5 degrees spreads the puffs around the
                    // center without lining them up. Even and odd puffs drift in opposite
                    // directions.
                    final double theta = i * 2.399963D + now * (i % 2 == 0 ? 0.012D : -0.009D);
                    final double rr = target ? radius * 0.35D : radius * (0.25D + 0.06D * i);
                    final Vec3 puffCentre = center.add(Math.cos(theta) * rr, height * (0.22D + i * 0.055D)
                            + Math.sin(now * 0.035D + i) * 0.13D, Math.sin(theta) * rr);
                    // Each puff is faint (alpha 0.10 × fade), so the layered puffs build up
                    // density.
                    billow(matrix, out, puffCentre, radius * (target ? 0.7D : 0.5D), height * 0.43D,
                            now * 0.025D + i, 0.10F * fade);
                }
                // Four strands, or two for the target kinds. Alternate strands turn in opposite
                // directions, and broken visuals get brighter strands.
                for (int strand = 0; strand < (target ? 2 : 4); strand++) {
                    spiral(matrix, out, center, radius * (0.5D + strand * 0.14D), height,
                            now * (strand % 2 == 0 ? 0.035D : -0.03D) + strand * 1.9D, (target ? 0.32D : 0.75D) * fade,
                            visual.kind.equals("broken"));
                }
            }
            // Flushing before popPose draws the quads with the camera translation still in effect.
            buffers.endBatch(FogType.MIASMA);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Each billow emits 8 × 20 = 160 quads, with a tone that varies between 0.07 and 0.15 around
     * the longitude.
     */
    private static void billow(final Matrix4f m, final VertexConsumer out, final Vec3 c, final double radius,
                               final double height, final double phase, final float alpha) {
        final int latSteps = 8;
        final int lonSteps = 20;
        for (int lat = 0; lat < latSteps; lat++) {
            // Latitudes run from -π/2 at the bottom to π/2 at the top.
            final double p0 = -Math.PI / 2.0D + Math.PI * lat / latSteps;
            final double p1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / latSteps;
            for (int lon = 0; lon < lonSteps; lon++) {
                final double t0 = Math.PI * 2.0D * lon / lonSteps;
                final double t1 = Math.PI * 2.0D * (lon + 1) / lonSteps;
                float tone = (float) (0.07D + 0.04D * (1.0D + Math.sin(t0 * 3.0D + phase)));
                vertex(m, out, cloudPoint(c, radius, height, p0, t0, phase), tone, alpha);
                vertex(m, out, cloudPoint(c, radius, height, p1, t0, phase), tone, alpha);
                vertex(m, out, cloudPoint(c, radius, height, p1, t1, phase), tone, alpha);
                vertex(m, out, cloudPoint(c, radius, height, p0, t1, phase), tone, alpha);
            }
        }
    }

    /** Point on a wobbling ellipsoid around {@code c}. */
    private static Vec3 cloudPoint(final Vec3 c, final double radius, final double height,
                                   final double latitude, final double longitude, final double phase) {
        // The surface wobbles by up to 12 percent and shifts with phase, so the cloud seems to
        // churn.
        final double cross = 1.0D + 0.12D * Math.sin(longitude * 3.0D + phase) * Math.cos(latitude * 2.0D - phase);
        return c.add(Math.cos(longitude) * Math.cos(latitude) * radius * cross,
                Math.sin(latitude) * height * cross,
                Math.sin(longitude) * Math.cos(latitude) * radius * cross);
    }

    /**
     * Emits 48 segments of two quads each, which is 96 quads per strand.
     */
    private static void spiral(final Matrix4f m, final VertexConsumer out, final Vec3 c, final double radius,
                               final double height, final double phase, final double alpha, final boolean broken) {
        final int steps = 48;
        for (int i = 0; i < steps; i++) {
            final double a = i / (double) steps;
            final double b = (i + 1) / (double) steps;
            final Vec3 p0 = curl(c, radius, height, phase, a);
            final Vec3 p1 = curl(c, radius, height, phase, b);
            // The sine envelope makes the strand transparent at both ends and most opaque at its
            // middle.
            final float aa = (float) (Math.sin(a * Math.PI) * alpha);
            final float bb = (float) (Math.sin(b * Math.PI) * alpha);
            final double width = height * 0.22D;
            final float tone = broken ? 0.80F : 0.40F;
            // Two quads per segment, fading to transparent below and above the strand.
            vertex(m, out, p0.add(0.0D, -width, 0.0D), tone, 0.0F);
            vertex(m, out, p1.add(0.0D, -width, 0.0D), tone, 0.0F);
            vertex(m, out, p1, tone, bb);
            vertex(m, out, p0, tone, aa);
            vertex(m, out, p0, tone, aa);
            vertex(m, out, p1, tone, bb);
            vertex(m, out, p1.add(0.0D, width, 0.0D), tone, 0.0F);
            vertex(m, out, p0.add(0.0D, width, 0.0D), tone, 0.0F);
        }
    }

    private static Vec3 curl(final Vec3 c, final double radius, final double height,
                             final double phase, final double t) {
        // 2.4π is 1.2 turns around the center, while the height rises from 0.1 to 0.1 plus the
        // full height.
        final double theta = phase + t * Math.PI * 2.4D;
        // The strand's distance from the center varies between 0.67 and 0.93 of the radius.
        final double r = radius * (0.8D + 0.13D * Math.sin(t * 9.0D + phase));
        return c.add(Math.cos(theta) * r, 0.1D + height * t, Math.sin(theta) * r);
    }

    private static void tether(final Matrix4f m, final VertexConsumer out, final Vec3 from, final Vec3 to,
                               final double now, final float fade) {
        final Vec3 axis = to.subtract(from).normalize();
        // The x axis is used as the reference when the tether is nearly vertical, because a cross
        // product with a parallel axis would collapse to nothing.
        final Vec3 side = axis.cross(Math.abs(axis.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        final Vec3 up = axis.cross(side).normalize();
        // Three strands of 32 parts, each with two quads: 192 quads per tether.
        for (int strand = 0; strand < 3; strand++) {
            final int parts = 32;
            for (int i = 0; i < parts; i++) {
                final Vec3 a = helix(from, to, side, up, i / (double) parts, now, strand);
                final Vec3 b = helix(from, to, side, up, (i + 1) / (double) parts, now, strand);
                // Two perpendicular ribbons keep each strand visible from any side. Each ribbon is
                // brighter on one edge than on the other.
                for (final var direction : new Vec3[]{side, up}) {
                    final var widthy = direction.scale(0.045D);
                    vertex(m, out, a.add(widthy), 0.75F, fade * 0.8F);
                    vertex(m, out, b.add(widthy), 0.75F, fade * 0.8F);
                    vertex(m, out, b.subtract(widthy), 0.3F, fade * 0.5F);
                    vertex(m, out, a.subtract(widthy), 0.3F, fade * 0.5F);
                }
            }
        }
    }

    private static Vec3 helix(final Vec3 from, final Vec3 to, final Vec3 side, final Vec3 up,
                              final double fraction, final double now, final int strand) {
        // 8π is four turns along the tether. The strands are offset by a third of a turn each, and
        // the time term moves the twist along the tether.
        final double theta = fraction * Math.PI * 8.0D - now * 0.25D + strand * Math.PI * 2.0D / 3.0D;
        // The helix radius is zero at both ends and peaks at 0.25 halfway, so the strands meet at
        // the source and the target.
        final double radius = Math.sin(fraction * Math.PI) * 0.25D;
        return from.lerp(to, fraction).add(side.scale(Math.cos(theta) * radius))
                .add(up.scale(Math.sin(theta) * radius));
    }

    private static void vertex(final Matrix4f m, final VertexConsumer out, final Vec3 p,
                               final float tone, final float alpha) {
        // Tone scales a fixed purple; tone 0.4 gives color (0.32, 0.088, 0.4). Alpha is clamped to
        // 0..1.
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(tone * 0.80F,
                tone * 0.22F, tone, Math.max(0.0F, Math.min(1.0F, alpha)));
    }

    /** Translucent, unculled position-colour quads that test but do not write depth. */
    private static final class FogType extends RenderType {
        private FogType() {
            super("tempter_miasma", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 262144, false, true,
                    () -> {
                    }, () -> {
                    });
        }

        /**
         * Subclassing gives access to RenderType's protected create and state shards. The
         * arguments disable crumbling and enable sort-on-upload, so the translucent quads are
         * ordered before blending.
         */
        static final RenderType MIASMA = RenderType.create("tempter_miasma",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 262144, false, true,
                RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST).createCompositeState(false));
    }
}
