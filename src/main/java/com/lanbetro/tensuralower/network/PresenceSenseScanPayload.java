/*
 * Carries one Presence Sense scan: a center, radius, duration in ticks, and up to MAX_TARGETS
 * targets. Each target has an entity id, a position, an RGB color and an ep value. Both
 * constructors clamp their inputs. The codecs build records through those constructors, so a
 * packet is clamped when the sender creates it and again when it is decoded. clear builds an empty
 * scan, and handle forwards every field to PresenceSenseClient.receiveScan on the main thread.
 */
package com.lanbetro.tensuralower.network;

import com.lanbetro.tensuralower.client.PresenceSenseClient;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PresenceSenseScanPayload(
        double centerX,
        double centerY,
        double centerZ,
        int radius,
        int durationTicks,
        List<Target> targets
) implements CustomPacketPayload {
    /**
     * Shared by the constructor's truncation and the list codec, so a constructed payload never
     * holds more targets than the codec accepts.
     */
    public static final int MAX_TARGETS = 512;

    public static final Type<PresenceSenseScanPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "presence_sense_scan"));

    /**
     * Field order here is the wire order: id as VarInt, then x, y, z as doubles, then color as a
     * fixed four-byte int, then ep.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Target> TARGET_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Target::entityId,
            ByteBufCodecs.DOUBLE, Target::x,
            ByteBufCodecs.DOUBLE, Target::y,
            ByteBufCodecs.DOUBLE, Target::z,
            ByteBufCodecs.INT, Target::color,
            ByteBufCodecs.DOUBLE, Target::ep,
            Target::new
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, PresenceSenseScanPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, PresenceSenseScanPayload::centerX,
                    ByteBufCodecs.DOUBLE, PresenceSenseScanPayload::centerY,
                    ByteBufCodecs.DOUBLE, PresenceSenseScanPayload::centerZ,
                    ByteBufCodecs.VAR_INT, PresenceSenseScanPayload::radius,
                    ByteBufCodecs.VAR_INT, PresenceSenseScanPayload::durationTicks,
                    TARGET_CODEC.apply(ByteBufCodecs.list(MAX_TARGETS)), PresenceSenseScanPayload::targets,
                    PresenceSenseScanPayload::new
            );

    public PresenceSenseScanPayload {
        centerX = finiteOrZero(centerX);
        centerY = finiteOrZero(centerY);
        centerZ = finiteOrZero(centerZ);
        // Example: radius 300 becomes 256 and -5 becomes 0, and on the next line durationTicks
        // 2000 becomes 1200.
        radius = Math.max(0, Math.min(256, radius));
        durationTicks = Math.max(0, Math.min(1200, durationTicks));
        targets = targets == null ? List.of() : List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) {
            // A 600-target list keeps only its first 512 entries.
            targets = List.copyOf(targets.subList(0, MAX_TARGETS));
        }
    }

    /**
     * Builds a scan with radius 0, duration 0 and no targets at the given center; a null center
     * falls back to the origin.
     */
    public static PresenceSenseScanPayload clear(Vec3 center) {
        Vec3 safeCenter = center == null ? Vec3.ZERO : center;
        return new PresenceSenseScanPayload(safeCenter.x, safeCenter.y, safeCenter.z, 0, 0, List.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PresenceSenseScanPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> PresenceSenseClient.receiveScan(
                payload.centerX(),
                payload.centerY(),
                payload.centerZ(),
                payload.radius(),
                payload.durationTicks(),
                payload.targets()
        ));
    }

    /**
     * NaN and both infinities become 0.0, and finite values pass through unchanged; Target's
     * constructor uses this too.
     */
    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    public record Target(int entityId, double x, double y, double z, int color, double ep) {
        public Target {
            x = finiteOrZero(x);
            y = finiteOrZero(y);
            z = finiteOrZero(z);
            // Drops the top byte and keeps 24-bit RGB, so 0xFF112233 becomes 0x112233.
            color = color & 0x00FFFFFF;
            // Non-finite values become 0 first, then negatives are raised to 0, so both -3.5 and
            // NaN end as 0.0.
            ep = Math.max(0.0D, finiteOrZero(ep));
        }
    }
}
