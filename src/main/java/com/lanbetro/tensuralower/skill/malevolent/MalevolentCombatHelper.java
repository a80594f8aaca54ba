/*
 * Two shared helpers for Malevolent attacks: one filters which entities may be hit, and one builds
 * a severance damage source with a penetration level.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

public final class MalevolentCombatHelper {
    private MalevolentCombatHelper() {}

    /**
     * Rejects null, self, dead, spectator, armor-stand and allied targets. Player targets are
     * allowed only when canHarmPlayer permits it, so PvP rules apply.
     */
    public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || target == player || !target.isAlive()
                || target.isSpectator() || target instanceof ArmorStand || player.isAlliedTo(target)) {
            return false;
        }
        return !(target instanceof Player enemy) || player.canHarmPlayer(enemy);
    }

    /**
     * The same penetration value sets resistance bypass, and also barrier bypass when requested.
     * If the source is not a TensuraDamageSource, it is returned without either.
     */
    public static DamageSource severanceSource(ServerPlayer player, ManasSkillInstance instance,
                                               int mode, float penetration, boolean bypassPermanentBarriers) {
        DamageSource source = ((MalevolentSkill) ModSkills.MALEVOLENT.get())
                .createSource(instance, player, TensuraDamageTypes.SEVERANCE, mode);
        try {
            TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
            tensuraSource.tensura$setResistanceBypassLevel(penetration);
            if (bypassPermanentBarriers) tensuraSource.tensura$setBarrierBypassLevel(penetration);
        } catch (ClassCastException ignored) {}
        return source;
    }
}
