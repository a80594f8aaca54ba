/*
 * Packs one visual event into a JSON string and sends it to clients as a TempterAnalysisPayload.
 * The "field" kind goes to every player in the anchor's server level within 96 blocks of the
 * center. Every other kind, and a field whose anchor is not in a ServerLevel, goes to players
 * tracking the anchor plus the anchor itself.
 */
package com.lanbetro.tensuralower.skill.tempter;

import com.google.gson.JsonObject;
import com.lanbetro.tensuralower.network.TempterAnalysisPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TempterVisuals {
    private TempterVisuals() {}

    public static void send(LivingEntity anchor, String kind, Vec3 center, double radius, int ticks, int progress,
            int targetId) {
        JsonObject data = new JsonObject();
        data.addProperty("visual", kind);
        data.addProperty("source", anchor.getId());
        // The target id is passed through unchanged, whatever value the caller uses.
        data.addProperty("target", targetId);
        data.addProperty("x", center.x);
        data.addProperty("y", center.y);
        data.addProperty("z", center.z);
        data.addProperty("radius", radius);
        data.addProperty("ticks", ticks);
        data.addProperty("progress", progress);

        TempterAnalysisPayload payload = new TempterAnalysisPayload(data.toString());
        if (kind.equals("field") && anchor.level() instanceof ServerLevel serverLevel) {
            for (ServerPlayer viewer : serverLevel.players()) {
                // Compares squared distances against 96 × 96 = 9216 to avoid a square root. A
                // viewer exactly 96 blocks away is included.
                if (viewer.position().distanceToSqr(center) <= 96.0D * 96.0D) {
                    PacketDistributor.sendToPlayer(viewer, payload);
                }
            }
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(anchor, payload);
    }
}
