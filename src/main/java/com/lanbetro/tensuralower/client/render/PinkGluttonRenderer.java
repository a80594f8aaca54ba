/*
 * Keeps a client-side table of short-lived pink effects and draws them as translucent quads each
 * frame. receive parses a JSON message, passes it to the sound controller, then adds, replaces or
 * removes an entry keyed by kind and source. refresh runs first in every public entry point: it
 * drops expired entries and wipes all state when the client level changes. render runs after
 * particles, walks the entries in insertion order and picks a drawing routine by kind, all built
 * from sphere, tube and ring primitives writing to one buffer. chargePose keeps a separate
 * per-entity easing value that rises while a charge entry exists.
 */
package com.lanbetro.tensuralower.client.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuralower.client.PinkGluttonSoundController;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tensura_lower", value = Dist.CLIENT)
public final class PinkGluttonRenderer {
    /**
     * Last client level seen by refresh; a different instance clears both maps.
     */
    private static ClientLevel level;
    /**
     * Insertion-ordered, so the first key is the oldest; receive evicts from the front once there
     * are more than 128 entries.
     */
    private static final Map<String, Visual> VISUALS = new LinkedHashMap<>();
    /**
     * Only ever increments, so each burst or nova message gets a key no later message can match.
     */
    private static int burstId;

    private PinkGluttonRenderer() {
    }

    /**
     * Needs the fields kind, source, extra, ticks, x, y, z, ex, ey, ez and radius; a missing or
     * mistyped field throws, and the catch drops the message. Because radius is read after the
     * sound update, a message without it still plays sound but shows nothing.
     */
    public static void receive(String json) {
        refresh();
        if (level == null || json == null || json.length() > 2048) {
            return;
        }
        try {
            JsonObject d = JsonParser.parseString(json).getAsJsonObject();
            String kind = d.get("kind").getAsString();
            int source = d.get("source").getAsInt();
            int extra = d.get("extra").getAsInt();
            // Example: kind "ball", source 12, extra 3 gives "ball:12:3", so each ball from one
            // source is separate. Other kinds become e.g. "charge:12" and replace the previous
            // entry from that source.
            String key = kind + ":" + source;
            if (kind.equals("ball")) key += ":" + extra;
            else if (kind.equals("burst") || kind.equals("nova")) key += ":" + (++burstId); // burst/nova each get a unique counter-based key
            // Lifetime is clamped to 0..80 ticks: 200 becomes 80 and -5 becomes 0.
            int ticks = Math.max(0, Math.min(80, d.get("ticks").getAsInt()));
            PinkGluttonSoundController.update(kind, source, extra, new Vec3(d.get("x").getAsDouble(), d.get("y").getAsDouble(), d.get("z").getAsDouble()),
                    new Vec3(d.get("ex").getAsDouble(), d.get("ey").getAsDouble(), d.get("ez").getAsDouble()), ticks);
            // Zero ticks means removal, done after the sound update so the sound side also sees
            // the stop.
            if (ticks == 0) {
                VISUALS.remove(key);
                return;
            }
            long now = level.getGameTime();
            // The replaced entry's center becomes the new entry's previous position, which the
            // ball branch glides from; a first message uses its own center.
            Visual old = VISUALS.get(key);
            Vec3 center = new Vec3(d.get("x").getAsDouble(), d.get("y").getAsDouble(), d.get("z").getAsDouble());
            // Radius is clamped to 0.02..8.0, and the entry expires at now + ticks game time.
            VISUALS.put(key, new Visual(kind, source, extra, center,
                    new Vec3(d.get("ex").getAsDouble(), d.get("ey").getAsDouble(), d.get("ez").getAsDouble()),
                    Math.max(0.02, Math.min(8.0, d.get("radius").getAsDouble())), now, now + ticks, old == null ? center : old.center));
            while (VISUALS.size() > 128) VISUALS.remove(VISUALS.keySet().iterator().next());
        } catch (RuntimeException ignored) {}
    }

    /**
     * Eases a per-entity value toward 1 over 10 ticks while a charge entry exists and back toward
     * 0 over 6 ticks otherwise, then returns its smoothstep. Example: value 0.25 returns 0.0625 ×
     * 2.5 = 0.15625; value 0.5 returns 0.5.
     */
    public static float chargePose(LivingEntity entity, float partial) {
        refresh();
        if (level == null) return 0.0F;
        Visual charge = VISUALS.get("charge:" + entity.getId());
        double time = level.getGameTime() + partial;
        // A new record starts at 0 with the current time, so the first call has zero elapsed time.
        double[] pose = POSES.computeIfAbsent(entity.getId(), k -> new double[] {0.0, time});
        // Elapsed time is capped at 4 ticks, so after a long gap the value moves at most 0.4 up or
        // about 0.67 down.
        double elapsed = Math.max(0.0, Math.min(4.0, time - pose[1]));
        pose[1] = time;
        pose[0] = charge != null ? Math.min(1.0, pose[0] + elapsed / 10.0) : Math.max(0.0, pose[0] - elapsed / 6.0);
        if (charge == null && pose[0] == 0.0) POSES.remove(entity.getId());
        return (float) (pose[0] * pose[0] * (3.0 - 2.0 * pose[0]));
    }

    /**
     * Entity id to {progress 0..1, last sampled time}; a record is removed once its value falls
     * back to 0 without a charge.
     */
    private static final Map<Integer, double[]> POSES = new HashMap<>();

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only once per frame, at the after-particles stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || event.getPoseStack() == null) return;
        refresh();
        if (level == null || VISUALS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = level.getGameTime() + partial;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Every primitive writes quads into this one consumer; the batch is flushed once after the
        // loop.
        VertexConsumer out = buffers.getBuffer(PinkType.GLOW);
        pose.pushPose();
        try {
            // Shifting by the negative camera position lets world coordinates be passed straight
            // to the vertex calls.
            pose.translate(-camera.x, -camera.y, -camera.z);
            Matrix4f m = pose.last().pose();
            for (Visual v : VISUALS.values()) {
                Vec3 center = v.center;
                Entity anchor = level.getEntity(v.source);
                // Restraint follows its source entity at half its bounding-box height while that
                // entity is loaded.
                if (v.kind.equals("restraint") && anchor != null) center = anchor.getPosition(partial).add(0.0, anchor.getBbHeight() / 2.0F, 0.0);
                // Culling beyond 128 blocks uses the stored or restraint center, before the charge
                // and ball branches move it.
                if (center.distanceToSqr(camera) > 128.0 * 128.0) continue;
                // Remaining life from 1 down to 0, e.g. birth 100, until 140, time 120 gives 0.5;
                // the max guards a zero span.
                float life = (float) Math.max(0.0, Math.min(1.0, (v.until - time) / Math.max(1L, v.until - v.birth)));
                if (v.kind.equals("beam")) { candyBeam(m, out, center, v.end, v.radius, time - v.birth, life); continue; }
                // Three wavy strands from center to end; sin(f·π) pins the wobble to zero at both
                // ends with a 0.4 peak midway, and strand widths are 0.12, 0.24 and 0.36.
                if (v.kind.equals("absorb")) {
                    for (int strand = 0; strand < 3; strand++) {
                        Vec3 previous = center;
                        for (int i = 1; i <= 24; i++) {
                            double f = i / 24.0;
                            Vec3 next = center.lerp(v.end, f).add(0.0, Math.sin(f * Math.PI) * Math.sin(f * 8 + time * 0.5 + strand) * 0.4,
                                    Math.sin(f * Math.PI) * Math.cos(f * 8 + time * 0.5 + strand) * 0.4);
                            tube(m, out, previous, next, 0.12 * (1 + strand), life * 0.6F);
                            previous = next;
                        }
                    }
                    continue;
                }
                double radius = v.radius;
                // Progress starts at the extra value plus ticks since birth, capped at 60, and
                // grows the orb radius from 0.35 to 1.5; extra 30 at birth gives 0.925. The orb
                // sits above the entity's head, shifted 0.35 by its view yaw, and five strands
                // spiral in from a 2.2-wide circle 2.8 below.
                if (v.kind.equals("charge") && anchor != null) {
                    double progress = Math.min(60.0, v.extra + Math.max(0.0, time - v.birth));
                    radius = 0.35 + 1.15 * progress / 60.0;
                    double yaw = Math.toRadians(anchor.getViewYRot(partial));
                    center = anchor.getPosition(partial).add(-Math.cos(yaw) * 0.35, anchor.getBbHeight() + 1.0F + radius * 0.5, -Math.sin(yaw) * 0.35);
                    spiritOrb(m, out, center, radius, time);
                    for (int strand = 0; strand < 5; strand++) {
                        Vec3 previous = center.add(Math.cos(strand * 1.26 + time * 0.06) * 2.2, -2.8, Math.sin(strand * 1.26 + time * 0.06) * 2.2);
                        for (int i = 1; i <= 16; i++) {
                            double f = i / 16.0, angle = strand * 1.26 + time * 0.06 + f * 2;
                            Vec3 next = center.add(Math.cos(angle) * 2.2 * (1 - f), -2.8 * (1 - f), Math.sin(angle) * 2.2 * (1 - f));
                            tube(m, out, previous, next, 0.025 + 0.025 * f, 0.3F + (float) f * 0.4F);
                            previous = next;
                        }
                    }
                    continue;
                }
                else if (v.kind.equals("ball")) {
                    double delta = Math.max(0.0, time - v.birth);
                    center = v.previous.lerp(v.center, Math.min(1.0, delta));
                    if (delta > 1.0) center = center.add(v.end.scale(Math.min(1.0, delta - 1.0)));
                    spiritOrb(m, out, center, radius, time);
                    for (int trail = 1; trail <= 4; trail++) {
                        sphere(m, out, center.subtract(v.end.scale(trail * 0.65)), radius * (1 - trail * 0.15), radius * (1 - trail * 0.15), radius * (1 - trail * 0.15), time, 0.13F / trail);
                    }
                    continue;
                }
                else if (v.kind.equals("nova")) { nova(m, out, center, radius, 1.0F - life, time); continue; }
                else if (v.kind.equals("burst")) radius *= 0.3 + (1.0F - life) * 1.2;
                // Burst grows from 0.3× to 1.5× radius over its life and fades with it; other
                // remaining kinds keep alpha 0.7.
                float alpha = v.kind.equals("burst") ? life * 0.55F : 0.7F;
                // A tall ellipsoid sized to the anchor, or 1.0 high without one, plus two
                // flattened side lobes spinning in opposite directions.
                if (v.kind.equals("restraint")) {
                    double height = anchor == null ? 1.0 : anchor.getBbHeight() * 0.65;
                    sphere(m, out, center, radius * 0.75, height, radius * 0.75, time, 0.65F);
                    sphere(m, out, center.add(-radius, 0, 0), radius * 0.45, radius * 0.5, radius * 0.25, time, 0.8F);
                    sphere(m, out, center.add(radius, 0, 0), radius * 0.45, radius * 0.5, radius * 0.25, -time, 0.8F);
                    continue;
                }
                // The default look is a solid sphere, a 1.25× faint shell spinning the other way,
                // and two bands.
                sphere(m, out, center, radius, radius, radius, time, alpha);
                sphere(m, out, center, radius * 1.25, radius * 1.25, radius * 1.25, -time * 0.5, alpha * 0.2F);
                // Two glowing bands circling the sphere.
                for (int band = 0; band < 2; band++) for (int i = 0; i < 32; i++) {
                    // Thirty-two steps of π/16 close a full circle; band 0 is squashed along z,
                    // band 1 along y.
                    double a = i * Math.PI / 16 + time * 0.1, b = (i + 1) * Math.PI / 16 + time * 0.1, r = radius * 1.1;
                    Vec3 start = center.add(Math.cos(a) * r, Math.sin(a) * r * (band == 0 ? 1 : 0.3), Math.sin(a) * r * (band == 0 ? 0.3 : 1));
                    Vec3 end = center.add(Math.cos(b) * r, Math.sin(b) * r * (band == 0 ? 1 : 0.3), Math.sin(b) * r * (band == 0 ? 0.3 : 1));
                    tube(m, out, start, end, radius * 0.03, alpha);
                }
            }
            // Flushing inside the try keeps popPose in the finally even if drawing throws.
            buffers.endBatch(PinkType.GLOW);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Builds a frame around the beam axis, using x as the reference when the axis is near vertical
     * so the cross product can't vanish. Beams shorter than 0.01 are skipped. The four shells run
     * from a wide faint outer one to a bright core. The ±7% pulse follows age, and fade stays at 1
     * until the last 40% of life.
     */
    private static void candyBeam(Matrix4f m, VertexConsumer out, Vec3 start, Vec3 end, double radius, double age, float life) {
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 1.0E-4) return;
        Vec3 axis = delta.normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = axis.cross(side).normalize();
        float fade = Math.min(1.0F, life * 2.5F);
        double pulse = 1.0 + 0.07 * Math.sin(age * 1.1);
        beamShell(m, out, start, end, side, up, radius * pulse * 2.5, 0.22F, 0.61F, 0.1F * fade);
        beamShell(m, out, start, end, side, up, radius * pulse * 1.55, 0.35F, 0.76F, 0.32F * fade);
        beamShell(m, out, start, end, side, up, radius * pulse, 0.7F, 0.92F, 0.8F * fade);
        beamShell(m, out, start, end, side, up, radius * 0.45, 0.96F, 1.0F, 0.98F * fade); // hot white core
        // Twin strands spiralling around the beam.
        for (int strand = 0; strand < 2; strand++) {
            Vec3 previous = null;
            for (int i = 0; i <= 64; i++) {
                // Sixty-four segments cover 8π, four turns, and the π offset puts the two strands
                // on opposite sides.
                double f = i / 64.0, angle = f * Math.PI * 8 - age * 0.55 + strand * Math.PI;
                Vec3 point = start.lerp(end, f).add(side.scale(Math.cos(angle) * radius * 1.75)).add(up.scale(Math.sin(angle) * radius * 1.75));
                if (previous != null) tube(m, out, previous, point, 0.024, 0.8F * fade);
                previous = point;
            }
        }
        // Glow spheres at both ends of the beam.
        hotSphere(m, out, start, radius * 1.2, 0.85F * fade);
        hotSphere(m, out, end, radius * 1.5, 0.85F * fade);
    }

    /**
     * Open twelve-sided cylinder with one quad per side; red is fixed at 1 and green and blue set
     * the tint.
     */
    private static void beamShell(Matrix4f m, VertexConsumer out, Vec3 start, Vec3 end, Vec3 side, Vec3 up, double radius, float green, float blue, float alpha) {
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0, b = (i + 1) * Math.PI / 6.0;
            Vec3 first = side.scale(Math.cos(a) * radius).add(up.scale(Math.sin(a) * radius));
            Vec3 second = side.scale(Math.cos(b) * radius).add(up.scale(Math.sin(b) * radius));
            for (Vec3 point : new Vec3[] {start.add(first), end.add(first), end.add(second), start.add(second)}) {
                out.addVertex(m, (float) point.x, (float) point.y, (float) point.z).setColor(1.0F, green, blue, alpha);
            }
        }
    }

    /**
     * A bright core at 0.73× radius, a shell, a faint counter-spinning outer shell, and five
     * tilted rings whose radius wobbles by ±3%.
     */
    private static void spiritOrb(Matrix4f m, VertexConsumer out, Vec3 c, double radius, double time) {
        hotSphere(m, out, c, radius * 0.73, 0.95F);
        sphere(m, out, c, radius, radius, radius, time, 0.38F);
        sphere(m, out, c, radius * 1.08, radius * 1.08, radius * 1.08, -time, 0.10F);
        for (int band = 0; band < 5; band++) ring(m, out, c, radius * (1.02 + 0.03 * Math.sin(time * 0.1 + band)), band * 0.63 + time * 0.025, band * 1.1, 0.035 * radius, 0.82F);
    }

    /**
     * A 48-segment circle in the xz plane, tilted about x and then turned about y by rotation.
     */
    private static void ring(Matrix4f m, VertexConsumer out, Vec3 c, double radius, double tilt, double rotation, double width, float alpha) {
        Vec3 previous = null;
        for (int i = 0; i <= 48; i++) {
            double a = i * Math.PI / 24, x = Math.cos(a) * radius, z = Math.sin(a) * radius;
            double y = z * Math.sin(tilt), rz = z * Math.cos(tilt);
            Vec3 point = c.add(x * Math.cos(rotation) - rz * Math.sin(rotation), y, x * Math.sin(rotation) + rz * Math.cos(rotation));
            if (previous != null) tube(m, out, previous, point, width, alpha);
            previous = point;
        }
    }

    /**
     * Age runs from 0 to 1; fade is (1 − age)², so age 0.5 gives 0.25, and spread grows from 0.15×
     * to 1.4× radius.
     */
    private static void nova(Matrix4f m, VertexConsumer out, Vec3 c, double radius, float age, double time) {
        float fade = (1.0F - age) * (1.0F - age);
        double spread = radius * (0.15 + age * 1.25);
        hotSphere(m, out, c, spread * 0.65, fade * 0.8F);
        sphere(m, out, c, spread, spread * 0.85, spread, time, fade * 0.25F);
        for (int i = 0; i < 3; i++) ring(m, out, c, spread * (1.0 + i * 0.2), i * 0.75, i * 1.6, 0.045 + fade * 0.08, fade);
        for (int i = 0; i < 18; i++) {
            // Eighteen directions with y stepping evenly from -1 to 1 and the angle advancing
            // 2.39996 rad each step, each drawn as a bent two-part spike.
            double a = i * 2.39996, y = -1.0 + i * 2.0 / 17.0;
            Vec3 direction = new Vec3(Math.cos(a) * Math.sqrt(1.0 - y * y), y, Math.sin(a) * Math.sqrt(1.0 - y * y));
            Vec3 from = c.add(direction.scale(spread * 0.45)), elbow = c.add(direction.scale(spread * 0.85)).add(Math.sin(i + time) * 0.12, 0.12, 0.0), to = c.add(direction.scale(spread * 1.45));
            tube(m, out, from, elbow, 0.045 * fade, fade);
            tube(m, out, elbow, to, 0.025 * fade, fade);
        }
    }

    /**
     * A 10×20 grid of quads in one pale colour, with no shading or spin.
     */
    private static void hotSphere(Matrix4f m, VertexConsumer out, Vec3 center, double radius, float alpha) {
        for (int y = 0; y < 10; y++) for (int x = 0; x < 20; x++) {
            double a = y * Math.PI / 10, b = (y + 1) * Math.PI / 10, c = x * Math.PI / 10, d = (x + 1) * Math.PI / 10;
            for (Vec3 v : new Vec3[] {point(center, radius, radius, radius, a, c), point(center, radius, radius, radius, b, c), point(center, radius, radius, radius, b, d), point(center, radius, radius, radius, a, d)}) {
                out.addVertex(m, (float) v.x, (float) v.y, (float) v.z).setColor(1.0F, 0.88F, 0.97F, alpha);
            }
        }
    }

    /**
     * An 8×16 grid whose longitude shifts by time × 0.025, so it spins; passing negative time
     * reverses the spin. Shade |cos(a + c)| maps into 0.5..0.95.
     */
    private static void sphere(Matrix4f m, VertexConsumer out, Vec3 center, double rx, double ry, double rz, double time, float alpha) {
        for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) {
            double a = y * Math.PI / 8, b = (y + 1) * Math.PI / 8, c = x * Math.PI / 8 + time * 0.025, d = (x + 1) * Math.PI / 8 + time * 0.025;
            float shade = 0.5F + 0.45F * (float) Math.abs(Math.cos(a + c));
            vertex(m, out, point(center, rx, ry, rz, a, c), shade, alpha);
            vertex(m, out, point(center, rx, ry, rz, b, c), shade, alpha);
            vertex(m, out, point(center, rx, ry, rz, b, d), shade, alpha);
            vertex(m, out, point(center, rx, ry, rz, a, d), shade, alpha);
        }
    }

    /**
     * a is the polar angle from +y and b the azimuth; separate axis radii allow ellipsoids.
     */
    private static Vec3 point(Vec3 c, double x, double y, double z, double a, double b) {
        return c.add(Math.sin(a) * Math.cos(b) * x, Math.cos(a) * y, Math.sin(a) * Math.sin(b) * z);
    }

    /**
     * Two crossed quads, not a closed cylinder; width is the offset from the line to each edge.
     */
    private static void tube(Matrix4f m, VertexConsumer out, Vec3 a, Vec3 b, double width, float alpha) {
        Vec3 axis = b.subtract(a).normalize();
        Vec3 side = axis.cross(Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize().scale(width);
        Vec3 up = axis.cross(side).normalize().scale(width);
        for (Vec3 delta : new Vec3[] {side, up}) {
            vertex(m, out, a.add(delta), 1.0F, alpha); vertex(m, out, b.add(delta), 1.0F, alpha);
            vertex(m, out, b.subtract(delta), 0.65F, alpha); vertex(m, out, a.subtract(delta), 0.65F, alpha);
        }
    }

    /**
     * Red is fixed; shade 0..1 moves green from 0.12 to 0.67 and blue from 0.45 to 0.85.
     */
    private static void vertex(Matrix4f m, VertexConsumer out, Vec3 p, float shade, float alpha) {
        out.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(1.0F, 0.12F + shade * 0.55F, 0.45F + shade * 0.4F, alpha);
    }

    private static void refresh() {
        ClientLevel current = Minecraft.getInstance().level;
        // A level change clears both maps, so effects and poses never carry into another level.
        if (current != level) { level = current; VISUALS.clear(); POSES.clear(); }
        // Entries go once game time reaches until, so ticks = t keeps an entry for t game ticks.
        if (level != null) VISUALS.values().removeIf(v -> v.until <= level.getGameTime());
    }

    /**
     * end is the beam endpoint, the absorb target or the ball's per-tick step; previous is the
     * replaced entry's center.
     */
    private record Visual(String kind, int source, int extra, Vec3 center, Vec3 end, double radius, long birth, long until, Vec3 previous) {}

    /**
     * Extending RenderType gives access to its protected state constants, which GLOW is built
     * from.
     */
    private static final class PinkType extends RenderType {
        private PinkType() {
            super("pink_glutton", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1 << 18,
                    false, true, () -> {}, () -> {});
        }

        /**
         * Position-colour quads with translucent blending and no face culling. The depth test is
         * kept but only colour is written, so world geometry hides the effects while they don't
         * hide each other.
         */
        private static final RenderType GLOW = RenderType.create("pink_glutton", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 1 << 18, false, true,
                RenderType.CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setWriteMaskState(COLOR_WRITE).setDepthTestState(LEQUAL_DEPTH_TEST).createCompositeState(false));
    }
}
