/*
 * Changes how naming through this packet affects evolution. In name(...), the call that stores the
 * player's tracked evolution is swallowed. In namingReward(...), the evolveRace call is routed
 * through ForcedEvolutionHelper.evolveAfterNaming. The race the packet would have used is passed
 * to that helper as a fallback, so the helper decides which race the named entity becomes.
 */
package com.lanbetro.tensuralower.mixin;

import com.lanbetro.tensuralower.race.ForcedEvolutionHelper;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = RequestNamingMenuPacket.class, remap = false)
public abstract class RequestNamingMenuPacketMixin {

    /**
     * The redirect body is empty, so setTrackedEvolution is never invoked from name(...). Both the
     * player data and the race the packet computed are ignored.
     */
    @Redirect(
            method = "name(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/server/level/ServerPlayer;Lio/github/manasmods/tensura/network/c2s/RequestNamingMenuPacket$NamingType;Ljava/lang/String;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/storage/player/ITensuraPlayer;setTrackedEvolution(Lio/github/manasmods/manascore/race/api/ManasRace;)V"
            ),
            remap = false
    )
    private static void tensuraLower$preserveTrackedEvolution(ITensuraPlayer data, ManasRace vanillaEvolutionRace) {
        // Keep the tracked evolution instead of letting naming overwrite it.
    }

    @Redirect(
            method = "namingReward(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/tensura/storage/ep/IExistence;DLio/github/manasmods/tensura/network/c2s/RequestNamingMenuPacket$NamingType;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/race/RaceHelper;evolveRace(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/race/api/ManasRace;Z)Z"
            ),
            remap = false
    )
    private static boolean tensuraLower$useTrackedNamingEvolution(LivingEntity entity, ManasRace fallbackRace, boolean isForced) {
        // The helper's boolean replaces evolveRace's result inside namingReward, and isForced is
        // forwarded unchanged.
        return ForcedEvolutionHelper.evolveAfterNaming(entity, fallbackRace, isForced);
    }
}
