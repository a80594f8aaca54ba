/*
 * Boosts outgoing melee hits for a server player under certain conditions: the skill is mastered
 * and toggled on, the damage is a player attack, and a greatsword is in the main hand. Each
 * qualifying hit pays a configured magicule cost first. The raw damage is then raised so that,
 * after armor, it matches the original amount. Separate spiritual damage is added, scaled from the
 * original. If the cost cannot be paid, the skill is toggled off and the hit is left unchanged.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.skill.infinity.InfinityCostHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BlackSwordsmanDragonSlayerHandler {
    private static final int ARMOR_BYPASS_SEARCH_STEPS = 28;
    private static final int ARMOR_BYPASS_GROWTH_STEPS = 16;
    private static final float DAMAGE_EPSILON = 0.0001F;

    private BlackSwordsmanDragonSlayerHandler() {
    }

    public static void handleOutgoingDamage(ManasSkillInstance skill, LivingEntity source, LivingEntity target, DamageSource damageSource, Changeable<Float> damageChangeable) {
        if (skill == null
                || !(source instanceof ServerPlayer player)
                || target == null
                || target == source
                || damageSource == null
                || damageChangeable == null
                || source.level().isClientSide()
                || !skill.isMastered(source)
                || !skill.isToggled()
                || !damageSource.is(DamageTypes.PLAYER_ATTACK)
                || !BlackSwordsmanGreatswordHandler.isGreatSword(player.getMainHandItem())) {
            return;
        }

        // Null or non-positive damage returns before payment, so such hits cost nothing.
        Float currentDamageObject = damageChangeable.get();
        if (currentDamageObject == null || currentDamageObject <= 0.0F) {
            return;
        }

        if (!tryPayMagicules(source, UniqueSkillBalanceConfig.DRAGON_SLAYER_MAGICULE_COST_PER_HIT.get())) {
            disableForMagiculeDepletion(skill, player);
            return;
        }

        // The incoming value is the damage the player meant to deal; it becomes the target for the
        // armor search.
        float physicalReferenceDamage = Math.max(0.0F, currentDamageObject);
        float armorBypassingRawDamage = calculateArmorBypassRawDamage(target, damageSource, physicalReferenceDamage);
        damageChangeable.set(armorBypassingRawDamage);

        // Spiritual damage is the original value times the configured multiplier, capped at
        // Float.MAX_VALUE. It is dealt separately while the changeable carries the raised physical
        // damage.
        float spiritualDamage = Math.min(Float.MAX_VALUE,
                physicalReferenceDamage * UniqueSkillBalanceConfig.DRAGON_SLAYER_SPIRITUAL_DAMAGE_MULTIPLIER.get().floatValue());
        if (spiritualDamage > 0.0F && target.isAlive()) {
            TensuraDamageHelper.directSpiritualHurt(target, player, spiritualDamage);
        }
    }

    private static boolean tryPayMagicules(LivingEntity entity, double cost) {
        cost = InfinityCostHelper.discountCost(entity, cost);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence == null) {
            return false;
        }

        // A negative balance counts as zero; the 1e-6 tolerance lets a balance just short of the
        // cost pay it.
        double magicules = Math.max(0.0D, existence.getMagicule());
        if (magicules + 0.000001D < cost) {
            return false;
        }

        existence.setMagicule(Math.max(0.0D, magicules - cost));
        existence.markDirty();
        return true;
    }

    private static void disableForMagiculeDepletion(ManasSkillInstance skill, ServerPlayer player) {
        if (skill.isToggled()) {
            skill.setToggled(false);
            skill.markDirty();
        }
        // The message is shown on every failed payment, even if the skill was already off.
        player.displayClientMessage(Component.literal("Dragon Slayer deactivated: not enough Magicules."), true);
    }

    /**
     * Searches for a raw amount whose after-armor result is at least desiredPostArmorDamage. The
     * result is never below the desired value.
     */
    private static float calculateArmorBypassRawDamage(LivingEntity target, DamageSource source, float desiredPostArmorDamage) {
        if (desiredPostArmorDamage <= 0.0F) {
            return 0.0F;
        }

        float armorValue = Math.max(0.0F, target.getArmorValue());
        float armorToughness = (float) Math.max(0.0D, target.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        if (armorValue <= 0.0F) {
            return desiredPostArmorDamage;
        }

        float normalAfterArmor = CombatRules.getDamageAfterAbsorb(target, desiredPostArmorDamage, source, armorValue, armorToughness);
        // Returns unchanged when armor does not lower this hit.
        if (normalAfterArmor + DAMAGE_EPSILON >= desiredPostArmorDamage) {
            return desiredPostArmorDamage;
        }

        // low is known to fall short after armor. high starts at max(2d, d + 1); for d = 10 that
        // is 20.
        float low = desiredPostArmorDamage;
        float high = Math.max(desiredPostArmorDamage * 2.0F, desiredPostArmorDamage + 1.0F);
        // Doubles high up to 16 times until it survives armor. It returns Float.MAX_VALUE when a
        // further doubling could overflow.
        for (int i = 0; i < ARMOR_BYPASS_GROWTH_STEPS; i++) {
            float afterArmor = CombatRules.getDamageAfterAbsorb(target, high, source, armorValue, armorToughness);
            if (afterArmor + DAMAGE_EPSILON >= desiredPostArmorDamage) {
                break;
            }
            if (high >= Float.MAX_VALUE / 2.0F) {
                return Float.MAX_VALUE;
            }
            high *= 2.0F;
        }

        // Bisection over 28 rounds; low stays short of the target and high moves toward the
        // smallest passing value. Example: with 10 and 20, the first middle is 15.
        for (int i = 0; i < ARMOR_BYPASS_SEARCH_STEPS; i++) {
            float middle = low + (high - low) * 0.5F;
            float afterArmor = CombatRules.getDamageAfterAbsorb(target, middle, source, armorValue, armorToughness);
            if (afterArmor < desiredPostArmorDamage) {
                low = middle;
            } else {
                high = middle;
            }
        }

        // Returns high, so the chosen value is on the passing side whenever the growth loop found
        // one.
        return Math.max(desiredPostArmorDamage, high);
    }
}
