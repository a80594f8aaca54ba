/*
 * Holds the result of one presence scan on the client and draws it. receiveScan replaces all state
 * with the new scan: the pulse origin, radius and expiry tick, every target keyed by entity id,
 * and up to five of those targets ranked for HUD pings. Every public method calls refreshAndExpire
 * first, so the state is wiped once the client level changes or game time reaches the expiry tick.
 * renderWorldPulse draws a flat ring that grows for 48 ticks. renderWaypoints projects each ranked
 * target onto the HUD and pins targets outside the view cone to the screen edge. All state is
 * static and shared across these calls.
 */
package com.lanbetro.tensuralower.client;

import com.lanbetro.tensuralower.network.PresenceSenseScanPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PresenceSenseClient {

  /**
   * The ring grows from zero to full radius over this many ticks, whatever the scan duration. A
   * scan with a shorter duration expires first, and that ends the pulse early.
   */
  private static final int PULSE_DURATION_TICKS = 48;
  /**
   * Caps the number of HUD pings, so the rank labels run from 1 to 5.
   */
  private static final int MAX_PRIORITY_PINGS = 5;
  /**
   * Pixel gap kept between an edge-pinned ping and the screen border.
   */
  private static final int SCREEN_EDGE_MARGIN = 18;

  /**
   * RGB components of the pulse ring colour, each in the range 0 to 255.
   */
  private static final int PULSE_RED = 0x2E;
  private static final int PULSE_GREEN = 0xFF;
  private static final int PULSE_BLUE = 0xC7;

  /**
   * Holds every target of the current scan, including those not ranked, and answers highlight and
   * colour lookups.
   */
  private static final Map<Integer, TargetState> TARGETS_BY_ID = new LinkedHashMap<>();
  /**
   * Holds the same TargetState objects as TARGETS_BY_ID, in rank order. The list index plus one is
   * the label drawn on the ping.
   */
  private static final List<TargetState> PRIORITY_TARGETS =
      new ArrayList<>(MAX_PRIORITY_PINGS);

  /**
   * The level the stored scan belongs to. A different level clears the state.
   */
  private static ClientLevel activeLevel;

  private static Vec3 pulseCenter = Vec3.ZERO;

  private static double pulseMaximumRadius;

  /**
   * Long.MIN_VALUE marks that no scan is stored. isActive is false for it, because no game time is
   * below it.
   */
  private static long pulseStartedTick = Long.MIN_VALUE;

  private static long expiresAtTick = Long.MIN_VALUE;

  private PresenceSenseClient() {
  }

  public static void receiveScan(
      double originX,
      double originY,
      double originZ,
      int radius,
      int durationTicks,
      List<PresenceSenseScanPayload.Target> targets) {
    // The state is cleared whatever refreshLevel did, so a new scan always replaces the old one
    // completely.
    refreshLevel();
    ClientLevel level = Minecraft.getInstance().level;
    clearState();
    activeLevel = level;
    // With no level or a non-positive duration, the state stays cleared and nothing is shown.
    if (level == null || durationTicks <= 0) {
      return;
    }

    Minecraft minecraft = Minecraft.getInstance();
    // Lowers the ring by half the local player's height plus 0.08. For example, originY 100 with
    // height 1.8 gives 100 - 0.9 + 0.08 = 99.18.
    double pulseY = minecraft.player == null
        ? originY
        : originY - minecraft.player.getBbHeight() * 0.5 + 0.08;
    pulseCenter = new Vec3(originX, pulseY, originZ);
    pulseMaximumRadius = Math.max(0.0, radius);
    pulseStartedTick = level.getGameTime();
    // Starting at game time 1000 with duration 100, the scan stays active while the game time is
    // below 1100.
    expiresAtTick = level.getGameTime() + durationTicks;

    if (targets == null || targets.isEmpty()) {
      return;
    }

    List<TargetState> rankedTargets = new ArrayList<>();
    for (PresenceSenseScanPayload.Target t : targets) {
      // Null entries are skipped. For a repeated entity id, the first entry wins.
      if (t == null || TARGETS_BY_ID.containsKey(t.entityId())) {
        continue;
      }
      // The stored position starts 0.75 above the payload y. The colour is masked to 24 bits and
      // negative EP is raised to 0.
      TargetState target = new TargetState(
          t.entityId(),
          new Vec3(t.x(), t.y() + 0.75, t.z()),
          t.color() & 0xFFFFFF,
          Math.max(0.0, t.ep()));
      TARGETS_BY_ID.put(target.entityId(), target);
      rankedTargets.add(target);
    }
    // Highest EP first, then nearest to the pulse center, then by entity id.
    rankedTargets.sort(Comparator
        .comparingDouble(TargetState::ep)
        .reversed()
        .thenComparingDouble(target -> target.lastKnownPosition().distanceToSqr(pulseCenter))
        .thenComparingInt(TargetState::entityId));
    // Only the top five ranked targets get pings. The rest stay highlightable through
    // TARGETS_BY_ID.
    PRIORITY_TARGETS.addAll(rankedTargets.subList(
        0, Math.min(MAX_PRIORITY_PINGS, rankedTargets.size())));
  }

  /**
   * Expiring here drops a highlight as soon as the scan ends, even before the next tick.
   */
  public static boolean isHighlighted(int entityId) {
    refreshAndExpire();
    return TARGETS_BY_ID.containsKey(entityId);
  }

  public static Integer getHighlightColor(int entityId) {
    refreshAndExpire();
    TargetState target = TARGETS_BY_ID.get(entityId);
    // Returns null for an entity that is not a current target, otherwise the boxed 24-bit colour.
    return target == null ? null : target.color();
  }

  public static void tick() {
    refreshAndExpire();
  }

  public static void renderWaypoints(GuiGraphics graphics, net.minecraft.client.DeltaTracker deltaTracker) {
    refreshAndExpire();
    Minecraft minecraft = Minecraft.getInstance();
    ClientLevel level = minecraft.level;
    // Nothing is drawn while WitchKnightClientEffects.isPureBlind returns true.
    if (graphics == null || level == null || minecraft.player == null
        || !isActive(level) || PRIORITY_TARGETS.isEmpty()
        || com.lanbetro.tensuralower.client.WitchKnightClientEffects.isPureBlind()) {
      return;
    }

    Camera camera = minecraft.gameRenderer.getMainCamera();
    if (!camera.isInitialized()) {
      return;
    }
    int width = graphics.guiWidth();
    int height = graphics.guiHeight();
    if (width <= 0 || height <= 0) {
      return;
    }

    // Without a delta tracker the partial tick is 1.0, the current-tick position. renderWorldPulse
    // uses 0.0 in the same case.
    float partialTick = deltaTracker == null
        ? 1.0F : deltaTracker.getGameTimeDeltaPartialTick(true);
    Vec3 cameraPosition = camera.getPosition();
    Vec3 viewVector = new Vec3(camera.getLookVector());
    Vec3 leftVector = new Vec3(camera.getLeftVector());
    Vec3 upVector = new Vec3(camera.getUpVector());
    // The FOV option is clamped to 30–110 degrees, and the horizontal FOV is derived from the
    // aspect ratio. For 70° on a 16:9 screen, tan 35° × 1.778 ≈ 1.245, atan gives ≈ 51.2°, so
    // about 102.4° across.
    double verticalFov = Math.toRadians(
        clamp((int) minecraft.options.fov().get(), 30, 110));
    double horizontalFov = 2.0
        * Math.atan(Math.tan(verticalFov * 0.5) * ((double) width / height));
    double time = level.getGameTime() + partialTick;

    for (int index = 0; index < PRIORITY_TARGETS.size(); index++) {
      TargetState target = PRIORITY_TARGETS.get(index);
      Entity entity = level.getEntity(target.entityId());
      // A removed entity is skipped. An entity missing from the level (null) is still pinged at
      // its last known position.
      if (entity != null && entity.isRemoved()) {
        continue;
      }
      Vec3 targetPosition = target.resolvePosition(entity, partialTick);
      ProjectedPoint point = projectToHud(
          targetPosition, cameraPosition, viewVector, leftVector, upVector,
          horizontalFov, verticalFov, width, height);
      if (point == null) {
        continue;
      }
      drawTargetPing(graphics, minecraft, point, index + 1,
          target.color(), cameraPosition.distanceTo(targetPosition), time);
    }
  }

  public static void renderWorldPulse(
      PoseStack poseStack,
      Camera camera,
      net.minecraft.client.DeltaTracker deltaTracker) {
    refreshAndExpire();
    Minecraft minecraft = Minecraft.getInstance();
    ClientLevel level = minecraft.level;
    if (poseStack == null || camera == null || level == null
        || !isActive(level) || pulseMaximumRadius <= 0.0
        || com.lanbetro.tensuralower.client.WitchKnightClientEffects.isPureBlind()) {
      return;
    }

    float partialTick = deltaTracker == null
        ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(true);
    // Elapsed ticks since the pulse started, including the fraction of the current tick.
    double t = (level.getGameTime() - pulseStartedTick) + partialTick;
    if (t < 0.0 || t >= PULSE_DURATION_TICKS) {
      return;
    }

    // At t = 24, progress is 0.5 and the radius is half the maximum. fadeIn reaches 1 at progress
    // 0.1 (t = 4.8). fadeOut drops below 1 after progress 5/6; at t = 45 it is (1 − 0.9375) × 6 =
    // 0.375.
    double progress = t / PULSE_DURATION_TICKS;
    double radius = pulseMaximumRadius * progress;
    double fadeIn = Math.min(1.0, progress * 10.0);
    double fadeOut = Math.min(1.0, (1.0 - progress) * 6.0);
    double visibility = fadeIn * fadeOut;
    if (visibility <= 0.001) {
      return;
    }

    Vec3 cameraPosition = camera.getPosition();
    MultiBufferSource.BufferSource buffers =
        minecraft.renderBuffers().bufferSource();
    RenderType renderType = RenderType.debugFilledBox();

    poseStack.pushPose();
    // Vertices are given relative to the camera, so the pose is moved to the pulse centre minus
    // the camera position.
    poseStack.translate(
        pulseCenter.x - cameraPosition.x,
        pulseCenter.y - cameraPosition.y,
        pulseCenter.z - cameraPosition.z);
    try {
      VertexConsumer glow = buffers.getBuffer(renderType);
      // Two passes use the same render type. The first is a wide, faint glow (half-width 1.15,
      // alpha up to 52) at height 0. The second is a narrow, bright core (half-width 0.34, alpha
      // up to 225) raised 0.025 above it. Each pass is flushed with endBatch before the next
      // starts.
      renderAnnulus(glow, poseStack.last(), radius, 1.15, 0.0F,
          (int) Math.round(52.0 * visibility));
      buffers.endBatch(renderType);

      VertexConsumer core = buffers.getBuffer(renderType);
      renderAnnulus(core, poseStack.last(), radius, 0.34, 0.025F,
          (int) Math.round(225.0 * visibility));
      buffers.endBatch(renderType);
    } finally {
      poseStack.popPose();
    }
  }

  private static void renderAnnulus(
      VertexConsumer consumer,
      PoseStack.Pose pose,
      double radius,
      double halfWidth,
      float y,
      int alpha) {
    // The ring is a strip of outer/inner vertex pairs. The inner radius is floored at 0, so while
    // radius < halfWidth the ring is a filled disc.
    double inner = Math.max(0.0, radius - halfWidth);
    double outer = radius + halfWidth;
    // Uses roughly one segment per 1.6 blocks of outer circumference, clamped to 64–384. An outer
    // radius of 50 gives ceil(314.16 / 1.6) = 197 segments.
    int segments = clamp(
        (int) Math.ceil((2.0 * Math.PI * outer) / 1.6), 64, 384);
    int safeAlpha = clamp(alpha, 0, 255);
    // The loop is inclusive, so the last pair sits at angle 2π on top of the first pair and closes
    // the strip.
    for (int index = 0; index <= segments; index++) {
      double angle = Math.PI * 2.0 * index / segments;
      double cosine = Math.cos(angle);
      double sine = Math.sin(angle);
      consumer.addVertex(pose, (float) (cosine * outer), y,
              (float) (sine * outer))
          .setColor(PULSE_RED, PULSE_GREEN, PULSE_BLUE, safeAlpha);
      consumer.addVertex(pose, (float) (cosine * inner), y,
              (float) (sine * inner))
          .setColor(PULSE_RED, PULSE_GREEN, PULSE_BLUE, safeAlpha);
    }
  }

  private static ProjectedPoint projectToHud(
      Vec3 target,
      Vec3 cameraPosition,
      Vec3 viewVector,
      Vec3 leftVector,
      Vec3 upVector,
      double horizontalFov,
      double verticalFov,
      int width,
      int height) {
    // Angles from the camera axes are mapped linearly to screen pixels. Returns null when the
    // target is at the camera position.
    Vec3 relative = target.subtract(cameraPosition);
    if (relative.lengthSqr() <= 1.0E-6) {
      return null;
    }
    double zComponent = relative.dot(viewVector);
    double xComponent = relative.dot(leftVector);
    double yComponent = relative.dot(upVector);
    double horizontalDistance = Math.sqrt(
        zComponent * zComponent + xComponent * xComponent);
    // A target to the left gives a positive left component, so yaw is negated to move it left of
    // centre. A normalized value of ±1 is the edge of the FOV. Targets behind the camera get |yaw|
    // above 90°, so they land outside the screen.
    double yaw = Math.atan2(-xComponent, zComponent);
    double pitch = Math.atan2(yComponent, horizontalDistance);
    double normalizedYaw = yaw / Math.max(0.001, horizontalFov * 0.5);
    double normalizedPitch = pitch / Math.max(0.001, verticalFov * 0.5);
    int centerX = width / 2;
    int centerY = height / 2;
    double x = centerX + normalizedYaw * centerX;
    double y = centerY - normalizedPitch * centerY;

    // A target counts as on screen only if it is in front of the camera and within 94% of the
    // half-FOV horizontally and 90% vertically.
    boolean onScreen = zComponent > 0.05
        && Math.abs(normalizedYaw) <= 0.94
        && Math.abs(normalizedPitch) <= 0.90;
    if (onScreen) {
      return new ProjectedPoint(
          (int) Math.round(x), (int) Math.round(y), true);
    }

    // Off-screen targets are pinned to the screen edge in their direction.
    double dx = x - centerX;
    double dy = y - centerY;
    // A target straight ahead or behind has no direction offset, so it is pushed toward the right
    // edge.
    if (Math.abs(dx) < 1.0E-4 && Math.abs(dy) < 1.0E-4) {
      dx = 1.0;
    }
    // The offset is scaled down onto a rectangle inset by the margin, and min(1, …) leaves points
    // already inside unmoved. On a 400×200 screen, dx = −500 and dy = 50 give scaleX = 182/500 =
    // 0.364 and scaleY = 82/50 = 1.64, so scale = 0.364 and the ping lands at (18, 118).
    double maxX = Math.max(1.0, centerX - SCREEN_EDGE_MARGIN);
    double maxY = Math.max(1.0, centerY - SCREEN_EDGE_MARGIN);
    double scaleToX = Math.abs(dx) <= 1.0E-4
        ? Double.POSITIVE_INFINITY : maxX / Math.abs(dx);
    double scaleToY = Math.abs(dy) <= 1.0E-4
        ? Double.POSITIVE_INFINITY : maxY / Math.abs(dy);
    double scale = Math.min(1.0, Math.min(scaleToX, scaleToY));
    return new ProjectedPoint(
        clamp((int) Math.round(centerX + dx * scale),
            SCREEN_EDGE_MARGIN, width - SCREEN_EDGE_MARGIN),
        clamp((int) Math.round(centerY + dy * scale),
            SCREEN_EDGE_MARGIN, height - SCREEN_EDGE_MARGIN),
        false);
  }

  private static void drawTargetPing(
      GuiGraphics graphics,
      Minecraft minecraft,
      ProjectedPoint point,
      int rank,
      int color,
      double distance,
      double time) {
    // The pulse swings between 0 and 1, with a phase offset per rank. On-screen pings get a radius
    // of 8–10 pixels; edge-pinned pings stay at 7.
    double pulse = 0.5 + 0.5 * Math.sin(time * 0.32 + rank * 0.8);
    int radius = point.onScreen() ? 8 + (int) Math.round(pulse * 2.0) : 7;
    int x = point.x();
    int y = point.y();
    int rgb = color & 0xFFFFFF;
    // Each bracket is drawn first in translucent black, shifted down-right by one pixel as a
    // shadow, then in the target colour at alpha 0xF0.
    int bright = 0xF0000000 | rgb;
    int dark = 0xA0000000;
    int length = 4;

    drawPingBrackets(graphics, x + 1, y + 1, radius, length, dark);
    drawPingBrackets(graphics, x, y, radius, length, bright);
    graphics.fill(x - 1, y - 1, x + 2, y + 2, dark);

    String rankLabel = Integer.toString(rank);
    graphics.drawString(minecraft.font, rankLabel,
        x - minecraft.font.width(rankLabel) / 2, y - 4, 0xFFFFFFFF, true);
    // Distance from the camera, rounded to whole blocks and shown with an "m" suffix.
    String distanceLabel = Math.max(0L, Math.round(distance)) + "m";
    graphics.drawString(minecraft.font, distanceLabel,
        x - minecraft.font.width(distanceLabel) / 2, y + radius + 3,
        0xE6FFFFFF, true);
  }

  private static void drawPingBrackets(
      GuiGraphics graphics,
      int x,
      int y,
      int radius,
      int length,
      int color) {
    // Eight fills, one pixel thick, make four L-shaped corners, each arm `length` pixels long, on
    // a square reaching `radius` from the centre.
    graphics.fill(x - radius, y - radius, x - radius + length, y - radius + 1, color);
    graphics.fill(x - radius, y - radius, x - radius + 1, y - radius + length, color);
    graphics.fill(x + radius - length + 1, y - radius, x + radius + 1, y - radius + 1, color);
    graphics.fill(x + radius, y - radius, x + radius + 1, y - radius + length, color);
    graphics.fill(x - radius, y + radius, x - radius + length, y + radius + 1, color);
    graphics.fill(x - radius, y + radius - length + 1, x - radius + 1, y + radius + 1, color);
    graphics.fill(x + radius - length + 1, y + radius, x + radius + 1, y + radius + 1, color);
    graphics.fill(x + radius, y + radius - length + 1, x + radius + 1, y + radius + 1, color);
  }

  private static void refreshAndExpire() {
    refreshLevel();
    ClientLevel level = Minecraft.getInstance().level;
    // A null level leaves the state untouched here. Only a live level whose game time has reached
    // the expiry tick clears it.
    if (level != null && !isActive(level)) {
      clearState();
      activeLevel = level;
    }
  }

  private static void refreshLevel() {
    ClientLevel currentLevel = Minecraft.getInstance().level;
    // Compares by identity, so switching to or from a null level also clears the state.
    if (currentLevel == activeLevel) {
      return;
    }
    clearState();
    activeLevel = currentLevel;
  }

  private static boolean isActive(ClientLevel level) {
    return expiresAtTick > level.getGameTime();
  }

  private static void clearState() {
    TARGETS_BY_ID.clear();
    PRIORITY_TARGETS.clear();
    pulseCenter = Vec3.ZERO;
    pulseMaximumRadius = 0.0;
    pulseStartedTick = Long.MIN_VALUE;
    expiresAtTick = Long.MIN_VALUE;
  }

  private static int clamp(int value, int minimum, int maximum) {
    // If minimum exceeds maximum, as on a screen narrower than twice the margin, this returns
    // minimum.
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Per-target data from the scan. Only the cached position changes after construction.
   */
  private static final class TargetState {
    private final int entityId;
    private final int color;
    private final double ep;
    private Vec3 lastKnownPosition;

    private TargetState(int entityId, Vec3 lastKnownPosition, int color, double ep) {
      this.entityId = entityId;
      this.lastKnownPosition = lastKnownPosition;
      this.color = color;
      this.ep = ep;
    }

    private int entityId() {
      return entityId;
    }

    private int color() {
      return color;
    }

    private double ep() {
      return ep;
    }

    private Vec3 lastKnownPosition() {
      return lastKnownPosition;
    }

    /**
     * Interpolates between the previous and current tick positions and places the point 0.55 above
     * the top of the bounding box. The cache is updated, so the ping stays at that spot once the
     * entity unloads.
     */
    private Vec3 resolvePosition(Entity entity, float partialTick) {
      if (entity == null || entity.isRemoved()) {
        return lastKnownPosition;
      }
      lastKnownPosition = new Vec3(
          Mth.lerp(partialTick, entity.xo, entity.getX()),
          Mth.lerp(partialTick, entity.yo, entity.getY())
              + entity.getBbHeight() + 0.55,
          Mth.lerp(partialTick, entity.zo, entity.getZ()));
      return lastKnownPosition;
    }
  }

  /**
   * Pixel coordinates, with onScreen false when the point was pinned to the screen edge.
   */
  private record ProjectedPoint(int x, int y, boolean onScreen) {
  }
}
