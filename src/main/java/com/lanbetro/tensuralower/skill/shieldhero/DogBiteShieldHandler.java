/*
 * Runs the Dog Bite counter mode of the Shield Hero skill on the server. armCounter spends 1500
 * magicules and writes an expiry game tick into the skill's tag. tick clears that value and starts
 * the mode-2 cooldown once the tick passes. While the window is open, tryCounter cancels an
 * incoming hit and hurts the attacker instead. The expiry tick in the skill tag is the only shared
 * state: isArmedAt compares it to the current game time, so an absent or zero value means unarmed.
 * Arming, and clearing with a player, also flip a render flag on each Cardinal Shield in the
 * inventory and resend the menus.
 */
package com.lanbetro.tensuralower.skill.shieldhero;

import com.lanbetro.tensuralower.item.CardinalShieldItem;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class DogBiteShieldHandler {
    /**
     * Armed window length in game ticks: 8 × 20 = 160 ticks, which is 8 seconds at Minecraft's 20
     * ticks per second.
     */
    public static final int ACTIVE_WINDOW_TICKS = 8 * 20;
    public static final double MAGICULE_COST = 1500.0;
    /**
     * Written into cooldown slot 2 through applyModeCooldown's seconds parameter: 4 × 60 = 240.
     */
    public static final int COOLDOWN_SECONDS = 4 * 60;

    /**
     * Used when the attacker's stable EP is at most the defender's, within 0.0001; a 10-damage hit
     * is returned as 18.
     */
    public static final double SAME_OR_LOWER_EP_MULTIPLIER = 1.8;
    /**
     * Used when the attacker's stable EP is higher; a 10-damage hit is returned as 8.
     */
    public static final double HIGHER_EP_MULTIPLIER = 0.8;
    public static final double COUNTER_KNOCKBACK_STRENGTH = 0.45;

    private static final double MASTERY_REWARD = 1.0;
    /**
     * Skill-tag key holding the game tick at which the armed window ends; an absent key reads as
     * 0, which means unarmed.
     */
    private static final String ARMED_UNTIL_TICK_TAG = "ShieldHeroDogBiteArmedUntilTick";
    /**
     * This key is only ever removed in this class, by clearLegacyForcedCooldown; nothing here
     * writes it.
     */
    private static final String LEGACY_FORCED_COOLDOWN_END_TICK_TAG = "ShieldHeroDogBiteCooldownEndTick";
    private static final DustParticleOptions BLACK_DUST =
            new DustParticleOptions(new Vector3f(0.015F, 0.015F, 0.025F), 1.35F);
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.82F, 0.015F, 0.025F), 1.0F);

    private DogBiteShieldHandler() {
    }

    /**
     * Refuses while Chimera Viper is active. Next it settles an expired window into cooldown, then
     * refuses while on cooldown or already armed. Only after all of these checks does it charge
     * magicules and open the window.
     */
    public static void armCounter(ManasSkillInstance skillInstance, ServerPlayer player) {
        long now = player.level().getGameTime();
        // The key is removed before any branch can return, so it goes away whichever path is
        // taken.
        clearLegacyForcedCooldown(skillInstance);

        if (ChimeraViperShieldHandler.isActive(skillInstance, player)) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.chimera_active")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        long armedUntil = skillInstance.getOrCreateTag().getLong(ARMED_UNTIL_TICK_TAG);
        // Handles an expired window that tick has not cleaned up yet: it is closed and the
        // cooldown applied, so the cooldown check below sees it. Without this step, isArmedAt
        // would be false and the cooldown 0, letting the player re-arm straight after expiry.
        if (armedUntil > 0L && now >= armedUntil) {
            clearArmedState(skillInstance, player);
            applyCooldown(skillInstance);
        }

        // Mode 2 is the Dog Bite cooldown slot.
        int remainingCooldown = ShieldHeroCooldownHelper.getCooldown(skillInstance, 2);
        if (remainingCooldown > 0) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.cooldown",
                    remainingCooldown).withStyle(ChatFormatting.RED), true);
            return;
        }

        if (isArmedAt(skillInstance, now)) {
            // The remaining time is shown rounded up to whole seconds; 21 ticks left shows as 2.
            long remainingTicks = skillInstance.getOrCreateTag().getLong(ARMED_UNTIL_TICK_TAG) - now;
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.already_armed",
                    ticksToSeconds(remainingTicks)).withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double magicule = sanitize(existence.getMagicule());
        // sanitize turns a NaN or negative pool into 0, which always fails here. The 0.0001
        // tolerance lets a pool lost to rounding still pay; for example, 1499.99995 + 0.0001 is
        // not below 1500, so it passes.
        if (magicule + 0.0001 < MAGICULE_COST) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.not_enough_magicules",
                    (int) MAGICULE_COST).withStyle(ChatFormatting.RED), true);
            return;
        }

        // Clamped at 0 so the tolerated shortfall above cannot leave a negative pool.
        existence.setMagicule(Math.max(0.0, magicule - MAGICULE_COST));
        existence.markDirty();

        // If armed at tick 1000, the expiry is 1160: isArmedAt holds through tick 1159, and tick
        // 1160 counts as expired.
        skillInstance.getOrCreateTag().putLong(ARMED_UNTIL_TICK_TAG, now + ACTIVE_WINDOW_TICKS);
        skillInstance.markDirty();
        setShieldRenderState(player, true);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.PLAYERS, 1.05F, 0.72F);
        spawnTransformationEffects(level, player);

        player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.armed")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Re-asserts the shield render flag on every call, armed or not. On the first call at or past
     * the expiry tick, it clears the window, starts the 240-second cooldown and tells the player.
     */
    public static void tick(ManasSkillInstance skillInstance, ServerPlayer player) {
        long now = player.level().getGameTime();
        clearLegacyForcedCooldown(skillInstance);

        long armedUntil = skillInstance.getOrCreateTag().getLong(ARMED_UNTIL_TICK_TAG);
        if (armedUntil <= 0L) {
            // setShieldRenderState resends menus only when setDogBiteRenderActive returns true for
            // some stack, so repeating this while unarmed does not resend them each time.
            setShieldRenderState(player, false);
            return;
        }

        if (now < armedUntil) {
            setShieldRenderState(player, true);
            return;
        }

        clearArmedState(skillInstance, player);
        applyCooldown(skillInstance);
        player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.expired")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Returns true when the hit was countered, with damage set to 0; false leaves damage
     * untouched. A counter needs the server side, a player whose window is open, a positive finite
     * amount and an attacker that resolveLivingAttacker accepts.
     */
    public static boolean tryCounter(ManasSkillInstance skillInstance, LivingEntity entity,
                                     DamageSource source, Changeable<Float> damage) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return false;
        }

        long now = entity.level().getGameTime();
        if (!isArmedAt(skillInstance, now)) {
            return false;
        }

        Float incomingDamage = damage.get();
        if (incomingDamage == null || !Float.isFinite(incomingDamage) || incomingDamage <= 0.0F) {
            return false;
        }

        LivingEntity attacker = resolveLivingAttacker(player, source);
        if (attacker == null) {
            return false;
        }

        double defenderEp = getStableEp(player);
        double attackerEp = getStableEp(attacker);
        // With defender 5000 and attacker 5000.00005, the tolerance still picks 1.8; an attacker
        // at 6000 gets 0.8.
        double multiplier = attackerEp <= defenderEp + 0.0001 ? SAME_OR_LOWER_EP_MULTIPLIER : HIGHER_EP_MULTIPLIER;
        float counterDamage = calculateReflectedDamage(incomingDamage, multiplier);

        // The countered hit deals no damage to the defender.
        damage.set(0.0F);

        // Mastery and the success message follow only when hurt returns true. The zeroed damage,
        // swing, knockback and effects happen in every countered case.
        boolean damaged = counterDamage > 0.0F && attacker.hurt(ShieldHeroDamageSources.dogBiteCounter(player.serverLevel(), player), counterDamage);
        if (damaged && !skillInstance.isMastered(player)) {
            skillInstance.addMasteryPoint(player, MASTERY_REWARD);
        }

        player.swing(InteractionHand.OFF_HAND, true);
        // The deltas point from attacker to player, and vanilla knockback moves the entity
        // opposite to the given x/z, so the attacker is pushed away from the player.
        attacker.knockback(COUNTER_KNOCKBACK_STRENGTH, player.getX() - attacker.getX(), player.getZ() - attacker.getZ());

        spawnCounterEffects(player.serverLevel(), player, attacker);

        if (damaged) {
            player.displayClientMessage(Component.translatable("tensura_lower.skill.shield_hero.dog_bite.countered",
                    formatMultiplier(multiplier), formatDamage(counterDamage)).withStyle(ChatFormatting.DARK_PURPLE), true);
        }

        // The window is not closed here, so every further qualifying hit before expiry is
        // countered too.
        return true;
    }

    /**
     * Reads only the skill tag. Returns false for null, for entities without Shield Hero, and once
     * game time reaches the expiry tick.
     */
    public static boolean isVisualActive(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        return SkillAPI.getSkillsFrom(entity)
                .getSkill(ModSkills.SHIELD_HERO.get())
                .map(instance -> isArmedAt(instance, entity.level().getGameTime()))
                .orElse(false);
    }

    /**
     * Clears the window without touching shield render flags, for callers with no player; the
     * two-argument form also resets those flags.
     */
    public static void cleanup(ManasSkillInstance skillInstance) {
        clearArmedState(skillInstance);
        clearLegacyForcedCooldown(skillInstance);
    }

    public static void cleanup(ManasSkillInstance skillInstance, ServerPlayer player) {
        clearArmedState(skillInstance, player);
        clearLegacyForcedCooldown(skillInstance);
    }

    /**
     * Picks the attacker to punish: the causing entity first, else the owner of a direct
     * projectile, else a living direct entity. Returns null to let the hit through.
     */
    private static LivingEntity resolveLivingAttacker(ServerPlayer player, DamageSource source) {
        // Dog Bite Counter is not allowed to counter another counter.
        // Let the incoming damage hit the player normally instead.
        if (source == null || ShieldHeroDamageSources.isDogBiteCounter(source)) {
            return null;
        }

        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        // For example, an arrow with no living causing entity resolves to the arrow's owner.
        if (!(attacker instanceof LivingEntity) && direct instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        if (!(attacker instanceof LivingEntity) && direct instanceof LivingEntity) {
            attacker = direct;
        }

        // Self-damage, dead attackers and alliance in either direction are never countered.
        if (!(attacker instanceof LivingEntity livingAttacker) || livingAttacker == player
                || !livingAttacker.isAlive() || player.isAlliedTo(livingAttacker)
                || livingAttacker.isAlliedTo(player)) {
            return null;
        }

        // Attackers bearing this player's Slave Crest are never countered.
        if (SlaveCrestHandler.isCrestedBy(livingAttacker, player.getUUID())) {
            return null;
        }

        return livingAttacker;
    }

    /**
     * Strictly greater, so the window ends at the expiry tick itself. An absent key reads 0, which
     * is not greater than a nonnegative game time.
     */
    private static boolean isArmedAt(ManasSkillInstance skillInstance, long now) {
        return skillInstance.getOrCreateTag().getLong(ARMED_UNTIL_TICK_TAG) > now;
    }

    private static void clearArmedState(ManasSkillInstance skillInstance) {
        // The instance is marked dirty only when the key actually existed, so a call with nothing
        // to remove triggers no sync.
        if (!skillInstance.getOrCreateTag().contains(ARMED_UNTIL_TICK_TAG)) {
            return;
        }

        skillInstance.getOrCreateTag().remove(ARMED_UNTIL_TICK_TAG);
        skillInstance.markDirty();
    }

    private static void clearArmedState(ManasSkillInstance skillInstance, ServerPlayer player) {
        clearArmedState(skillInstance);
        setShieldRenderState(player, false);
    }

    private static void applyCooldown(ManasSkillInstance skillInstance) {
        ShieldHeroCooldownHelper.applyModeCooldown(skillInstance, 2, COOLDOWN_SECONDS);
    }

    private static void clearLegacyForcedCooldown(ManasSkillInstance skillInstance) {
        if (!skillInstance.getOrCreateTag().contains(LEGACY_FORCED_COOLDOWN_END_TICK_TAG)) {
            return;
        }

        skillInstance.getOrCreateTag().remove(LEGACY_FORCED_COOLDOWN_END_TICK_TAG);
        skillInstance.markDirty();
    }

    /**
     * Every matching stack is updated, not only held ones, so a shield moved between slots keeps
     * the state.
     */
    private static void setShieldRenderState(ServerPlayer player, boolean active) {
        boolean changedAnyShield = false;
        // Update every Cardinal Shield anywhere in the inventory.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.CARDINAL_SHIELD.get())) {
                changedAnyShield |= CardinalShieldItem.setDogBiteRenderActive(stack, active);
            }
        }

        if (!changedAnyShield) {
            return;
        }

        // Reached only when some flag changed. The inventory is marked changed and full state is
        // resent to the open menu and the inventory menu, skipping the second when both are the
        // same menu.
        player.getInventory().setChanged();
        if (player.containerMenu != null) {
            player.containerMenu.broadcastFullState();
        }
        if (player.inventoryMenu != null && player.inventoryMenu != player.containerMenu) {
            player.inventoryMenu.broadcastFullState();
        }
    }

    /**
     * Takes the larger of stored EP and max aura plus max magicule, so a drained pool does not
     * lower an entity's standing. For example, stored 800 with caps 600 + 700 gives 1300.
     */
    private static double getStableEp(LivingEntity entity) {
        double storedEp = sanitize(TensuraStorages.getExistenceFrom(entity).getEP());
        double auraCap = sanitize(EnergyHelper.getMaxAura(entity));
        double magiculeCap = sanitize(EnergyHelper.getMaxMagicule(entity));
        return Math.max(storedEp, auraCap + magiculeCap);
    }

    private static double sanitize(double value) {
        // Maps NaN, infinities, zero and negatives to 0.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    /**
     * The double product can exceed float range, so results at or above Float.MAX_VALUE are
     * clamped to it. Non-finite or nonpositive products give 0; for example, 12.5 × 1.8 = 22.5.
     */
    private static float calculateReflectedDamage(float incomingDamage, double multiplier) {
        double finalDamage = incomingDamage * multiplier;
        if (!Double.isFinite(finalDamage) || finalDamage <= 0.0) {
            return 0.0F;
        }

        if (finalDamage >= Float.MAX_VALUE) {
            return Float.MAX_VALUE;
        }

        return (float) finalDamage;
    }

    private static void spawnTransformationEffects(ServerLevel level, ServerPlayer player) {
        Vec3 origin = player.position().add(0.0, 1.05, 0.0);
        level.sendParticles(BLACK_DUST, origin.x, origin.y, origin.z, 26, 0.52, 0.72, 0.52, 0.01);
        level.sendParticles(RED_DUST, origin.x, origin.y, origin.z, 12, 0.34, 0.48, 0.34, 0.005);
    }

    private static void spawnCounterEffects(ServerLevel level, ServerPlayer player, LivingEntity attacker) {
        // Effects centre on the attacker's bounding box. The spreads scale with its width and
        // height but keep minimums, so small mobs still get a visible burst.
        Vec3 impact = attacker.getBoundingBox().getCenter();
        spawnClosingJawParticles(level, player, attacker, impact);

        level.sendParticles(BLACK_DUST, impact.x, impact.y, impact.z, 34,
                Math.max(0.30, attacker.getBbWidth() * 0.45), Math.max(0.45, attacker.getBbHeight() * 0.35),
                Math.max(0.30, attacker.getBbWidth() * 0.45), 0.025);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, impact.x, impact.y, impact.z, 2, 0.18, 0.16, 0.18, 0.0);
        level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, 18,
                0.34, Math.max(0.28, attacker.getBbHeight() * 0.25), 0.34, 0.24);
        level.sendParticles(RED_DUST, impact.x, impact.y, impact.z, 18, 0.34, 0.42, 0.34, 0.01);
        level.sendParticles(ParticleTypes.SMOKE, impact.x, impact.y, impact.z, 14, 0.32, 0.38, 0.32, 0.025);

        level.playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 0.70F);
        level.playSound(null, attacker.blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.PLAYERS, 1.25F, 0.55F);
        level.playSound(null, attacker.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.15F, 0.68F);
    }

    private static void spawnClosingJawParticles(ServerLevel level, ServerPlayer player, LivingEntity attacker, Vec3 impact) {
        // The jaw faces along the horizontal direction from the player's eyes to the impact. When
        // that direction is nearly zero (length squared under 1e-6), +z is used instead of
        // normalizing a zero vector.
        Vec3 forward = impact.subtract(player.getEyePosition());
        forward = new Vec3(forward.x, 0.0, forward.z);
        if (forward.lengthSqr() < 1.0E-6) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }

        // Rotating forward 90° in the horizontal plane gives the jaw's width axis.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        double jawHalfWidth = Math.max(0.52, attacker.getBbWidth() * 0.72);
        double jawHalfHeight = Math.max(0.38, attacker.getBbHeight() * 0.26);
        Vec3 center = impact.subtract(forward.scale(0.12));

        // Plots 13 points with t running from -1 to 1 in steps of 1/6, and curve = 1 - t² peaks at
        // 1 for i = 6. The upper black arc therefore rises up to 0.18 extra and the lower red arc
        // drops up to 0.12 extra at the middle, meeting the base height at the ends.
        for (int i = 0; i <= 12; i++) {
            double t = (i / 6.0) - 1.0;
            double curve = 1.0 - (t * t);

            Vec3 upperPoint = center.add(side.scale(t * jawHalfWidth)).add(0.0, jawHalfHeight + curve * 0.18, 0.0);
            Vec3 lowerPoint = center.add(side.scale(t * jawHalfWidth)).add(0.0, -jawHalfHeight - curve * 0.12, 0.0);
            level.sendParticles(BLACK_DUST, upperPoint.x, upperPoint.y, upperPoint.z, 1, 0.01, 0.01, 0.01, 0.0);
            level.sendParticles(RED_DUST, lowerPoint.x, lowerPoint.y, lowerPoint.z, 1, 0.01, 0.01, 0.01, 0.0);
        }

        // Places four fangs at ±0.22 and ±0.62 of the half-width, each 48% of the half-height
        // above the centre.
        for (double offset : new double[]{-0.62, -0.22, 0.22, 0.62}) {
            Vec3 fang = center.add(side.scale(offset * jawHalfWidth)).add(0.0, jawHalfHeight * 0.48, 0.0);
            level.sendParticles(ParticleTypes.CRIT, fang.x, fang.y, fang.z, 3, 0.035, jawHalfHeight * 0.22, 0.035, 0.02);
        }
    }

    private static int ticksToSeconds(long ticks) {
        // Rounds up to whole seconds with a floor of 1: 160 ticks gives 8, 1 tick gives 1, and 0
        // or negative still gives 1.
        return (int) Math.max(1L, (ticks + 19L) / 20L);
    }

    private static String formatMultiplier(double multiplier) {
        // Locale.ROOT keeps a dot decimal separator, so 1.8 formats as "1.8x" in every locale.
        return String.format(Locale.ROOT, "%.1fx", multiplier);
    }

    private static String formatDamage(float damage) {
        return String.format(Locale.ROOT, "%.1f", damage);
    }
}
