/*
 * Decides whether a living entity counts as an enemy of a player. It rejects null, self, dead
 * entities, spectators, armor stands, recognized allies, and players the owner may not harm. Ally
 * recognition tries team alliance in both directions and SubordinateHelper, then checks the owner
 * of a subordinate, clone or shadow. Such an owner counts as allied when it is the player or an
 * online player allied with them.
 */
package com.lanbetro.tensuralower.skill.witchknight;

import com.lanbetro.tensuralower.skill.nindo.NindoCloneHandler;
import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class WitchKnightCombatHelper {
    private WitchKnightCombatHelper() {}

    public static boolean isValidEnemy(ServerPlayer owner, LivingEntity target) {
        return owner != null
                && target != null
                && target != owner
                && target.isAlive()
                && !target.isSpectator()
                && !(target instanceof ArmorStand)
                && !isRecognizedAlly(owner, target)
                && (!(target instanceof Player player) || owner.canHarmPlayer(player));
    }

    public static boolean isRecognizedAlly(ServerPlayer owner, LivingEntity target) {
        if (target == owner) {
            return true;
        }
        if (owner.isAlliedTo(target) || target.isAlliedTo(owner)) {
            return true;
        }
        if (SubordinateHelper.isAlly(owner, target)) {
            return true;
        }
        // Each owner lookup is tried in turn, and the first one that resolves to an ally ends the
        // search with true.
        UUID subordinateOwner = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (isOwnerAllied(owner, subordinateOwner)) {
            return true;
        }
        UUID cloneOwner = NindoCloneHandler.getOwnerUuid(target);
        if (isOwnerAllied(owner, cloneOwner)) {
            return true;
        }
        UUID shadowOwner = SovereignShadowEntityHelper.getOwnerUuid(target);
        return isOwnerAllied(owner, shadowOwner);
    }

    /**
     * A null owner UUID gives false. The player's own UUID gives true. Otherwise the owner must be
     * online, since an offline owner is not found and gives false.
     */
    private static boolean isOwnerAllied(ServerPlayer owner, UUID candidateOwnerUuid) {
        if (candidateOwnerUuid == null) {
            return false;
        }
        if (candidateOwnerUuid.equals(owner.getUUID())) {
            return true;
        }
        ServerPlayer candidateOwner = owner.server.getPlayerList().getPlayer(candidateOwnerUuid);
        return candidateOwner != null && (owner.isAlliedTo(candidateOwner) || candidateOwner.isAlliedTo(owner));
    }
}
