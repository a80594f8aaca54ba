/*
 * Carries the Malevolent unique skill: four modes (Binding Vow, Dismantle, Cleave, Fuga), where
 * Fuga only joins the mode cycle at full mastery. Key presses are handled only on the server and
 * routed to the handler for the current mode. Per-tick upkeep, learning, respawning and forgetting
 * all go through MalevolentStateHandler, whose tick runs at most once per game tick. Outgoing
 * damage is scaled by config multipliers, chosen by mastery and by whether Binding Vow vitality is
 * active.
 */
package com.lanbetro.tensuralower.skill.malevolent;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class MalevolentSkill extends Skill {
    public static final int BINDING_VOW_MODE = 0;
    public static final int DISMANTLE_MODE = 1;
    public static final int CLEAVE_MODE = 2;
    public static final int FUGA_MODE = 3;

    private static final int NORMAL_MODE_COUNT = 3;
    private static final int MASTERED_MODE_COUNT = 4;
    private static final int MAX_MASTERY = 1000;
    /**
     * Used as the magicule cost for reacquiring the skill once it is lost.
     */
    private static final double REACQUISITION_MAGICULE_COST = 500000.0D;
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/malevolent.png");

    public MalevolentSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("tensura_lower.skill.malevolent");
    }

    public MutableComponent getSkillDescription() {
        return Component.translatable("tensura_lower.skill.malevolent.description");
    }

    @Override
    public int getMaxMastery() {
        return MAX_MASTERY;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return REACQUISITION_MAGICULE_COST;
    }

    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    /**
     * A null instance counts as unmastered, so it gets the three normal modes. Mastery of 1000 or
     * more adds Fuga (mode 3) to the cycle.
     */
    public int getModes(ManasSkillInstance instance) {
        return instance != null && instance.getMastery() >= MAX_MASTERY ? MASTERED_MODE_COUNT : NORMAL_MODE_COUNT;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= BINDING_VOW_MODE && mode < getModes(instance);
    }

    /**
     * floorMod wraps in both directions. With 3 modes, going back from mode 0 gives floorMod(-1,
     * 3) = 2, and going forward from 2 gives 0. Once mastered, going forward from 2 reaches 3
     * instead.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case BINDING_VOW_MODE -> "binding_vow";
            case DISMANTLE_MODE -> "dismantle";
            case CLEAVE_MODE -> "cleave";
            case FUGA_MODE -> "fuga";
            default -> "unknown";
        };
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case BINDING_VOW_MODE -> Component.translatable("tensura_lower.skill.malevolent.mode.binding_vow");
            case DISMANTLE_MODE -> Component.translatable("tensura_lower.skill.malevolent.mode.dismantle");
            case CLEAVE_MODE -> Component.translatable("tensura_lower.skill.malevolent.mode.cleave");
            case FUGA_MODE -> Component.translatable("tensura_lower.skill.malevolent.mode.fuga");
            default -> Component.literal("Unknown Mode");
        };
    }

    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode >= BINDING_VOW_MODE && mode < getModes(instance);
    }

    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        return true;
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode < BINDING_VOW_MODE || mode > FUGA_MODE) {
            return false;
        }
        if (mode == FUGA_MODE && !instance.isMastered(entity)) {
            return false;
        }
        return super.canActivateSkill(instance, entity, mode);
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The Bind command ignores the cooldown so it can be re-applied to a newly selected target.
        return mode == BINDING_VOW_MODE;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only on the server and only for players, because every handler below takes a
        // ServerPlayer.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }

        // Cooldown slots are set up before dispatch, so each mode handler can assume they exist.
        MalevolentCooldownHelper.ensureCooldownSlots(instance);

        switch (mode) {
            case BINDING_VOW_MODE -> {
                // While sneaking, the Bind key cycles through targets instead of binding.
                if (player.isShiftKeyDown()) {
                    BindingVowHandler.cycle(instance, player);
                } else {
                    BindingVowHandler.attemptBind(instance, player);
                }
            }
            case DISMANTLE_MODE -> DismantleHandler.attemptCast(instance, player);
            case CLEAVE_MODE -> CleaveHandler.attemptCast(instance, player);
            case FUGA_MODE -> FugaHandler.attemptCast(instance, player);
            default -> {
            }
        }
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Non-player entities and the client side get no upkeep. All state changes happen in
     * MalevolentStateHandler.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        MalevolentStateHandler.tick(instance, player);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (entity.level().isClientSide()) {
            return true;
        }

        Float currentDamage = damage.get();
        // Null, NaN, infinite, zero and negative damage values pass through unchanged.
        if (currentDamage == null || !Float.isFinite(currentDamage)
                || currentDamage <= 0.0F) {
            return true;
        }

        // Example: 10 damage with a mastered multiplier of 1.5 and an active vitality multiplier
        // of 2 becomes 10 × 1.5 × 2 = 30.
        double multiplier = instance.isMastered(entity)
                ? UniqueSkillBalanceConfig.MALEVOLENT_MASTERED_DAMAGE_MULTIPLIER.get()
                : UniqueSkillBalanceConfig.MALEVOLENT_NORMAL_DAMAGE_MULTIPLIER.get();
        if (BindingVowHandler.isVitalityActive(entity)) {
            multiplier *= UniqueSkillBalanceConfig.BIND_VITALITY_DAMAGE_MULTIPLIER.get();
        }
        // The product is a double. Capping it at Float.MAX_VALUE stops the cast from producing
        // float infinity when the multipliers are very large.
        damage.set((float) Math.min(Float.MAX_VALUE, currentDamage.floatValue() * multiplier));
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            // Runs the upkeep at once, so the granted magics and cooldown slots exist before the
            // first regular tick.
            MalevolentStateHandler.tick(instance, player);
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            BindingVowHandler.tick(instance, player);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            // Stops any Fuga in progress so it does not carry over past death.
            FugaHandler.interrupt(instance);
        }
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conqueredEnd) {
        super.onRespawn(instance, player, conqueredEnd);
        // Binding Vow state is reset only on a real respawn, not on a return from the End.
        if (!conqueredEnd) {
            BindingVowHandler.resetForNewLife(player);
        }
        FugaHandler.interrupt(instance);
        // This may share a game tick with other hooks. The once-per-game-time guard in tick keeps
        // the upkeep from running twice.
        MalevolentStateHandler.tick(instance, player);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) {
            // Fuga is interrupted and the granted magics are removed before the superclass forgets
            // the skill.
            FugaHandler.interrupt(instance);
            MalevolentStateHandler.cleanup(instance, player);
        }
        super.onForgetSkill(instance, entity);
    }
}
