/*
 * Packs a visual effect into a JSON string (kind, source entity id, start and end points, radius,
 * lifetime and a phase value) and sends it to players in the same server level. The entity
 * overload resolves the level and source id and sends nothing from a client-side level. Recipients
 * are the source player wherever they are, plus every other player within 128 blocks of the
 * origin.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.google.gson.JsonObject;
import com.lanbetro.tensuralower.network.PinkGluttonVisualPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PinkGluttonVisuals {
    private PinkGluttonVisuals() {}

    public static void send(LivingEntity entity, String kind, Vec3 origin, Vec3 end,
                            double radius, int lifetime, int phase) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        send(level, entity.getId(), kind, origin, end, radius, lifetime, phase);
    }

    public static void send(ServerLevel level, int source, String kind, Vec3 origin,
                            Vec3 end, double radius, int lifetime, int phase) {
        JsonObject data = new JsonObject();
        data.addProperty("kind", kind); data.addProperty("source", source);
        data.addProperty("x", origin.x); data.addProperty("y", origin.y); data.addProperty("z", origin.z);
        data.addProperty("ex", end.x); data.addProperty("ey", end.y); data.addProperty("ez", end.z);
        // The lifetime is sent under "ticks" and the phase under "extra".
        data.addProperty("radius", radius); data.addProperty("ticks", lifetime); data.addProperty("extra", phase);
        PinkGluttonVisualPayload payload = new PinkGluttonVisualPayload(data.toString());
        // Distances are compared squared, so 128 * 128 = 16384 means 128 blocks from the origin.
        // The source is matched by entity id and receives the effect at any distance.
        for (ServerPlayer player : level.players())
            if (player.getId() == source || player.position().distanceToSqr(origin) <= 128 * 128)
                PacketDistributor.sendToPlayer(player, payload);
    }
}
