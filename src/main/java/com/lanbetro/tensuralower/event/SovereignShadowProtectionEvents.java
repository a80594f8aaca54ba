/*
 * Cancels incoming damage to a sovereign shadow when the entity responsible for it is the shadow's
 * own owner. The responsible entity is taken from the source's causing entity, then a projectile's
 * owner, then the direct entity. Only the helper's owner UUID is consulted, so a shadow without
 * one takes damage normally.
 */
package com.lanbetro.tensuralower.event;

import com.lanbetro.tensuralower.skill.sovereign.SovereignShadowEntityHelper;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowProtectionEvents {
    private SovereignShadowProtectionEvents() {
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();

        if (!SovereignShadowEntityHelper.isShadow(target)) {
            return;
        }

        UUID ownerUuid = SovereignShadowEntityHelper.getOwnerUuid(target);
        if (ownerUuid == null) {
            return;
        }

        Entity attacker = resolveResponsibleAttacker(event.getSource());
        if (attacker == null) {
            return;
        }

        if (ownerUuid.equals(attacker.getUUID())) {
            // Cancelling stops the hit entirely. Damage from anyone other than the owner passes
            // through.
            event.setCanceled(true);
        }
    }

    /**
     * Order: causing entity, then the owner of a direct projectile, then the direct entity itself.
     */
    private static Entity resolveResponsibleAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        Entity responsible = source.getEntity();
        if (responsible != null) {
            return responsible;
        }

        Entity direct = source.getDirectEntity();
        if (direct == null) {
            return null;
        }

        // A projectile with no owner is returned as the attacker itself, and its UUID will not
        // match the owner's.
        if (direct instanceof Projectile projectile) {
            Entity projectileOwner = projectile.getOwner();
            if (projectileOwner != null) {
                return projectileOwner;
            }
        }

        return direct;
    }
}
