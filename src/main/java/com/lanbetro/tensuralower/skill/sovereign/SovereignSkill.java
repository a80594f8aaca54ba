/*
 * Defines the Sovereign unique skill as a mode switcher that sends key presses to the arise,
 * storage, exchange and domain handlers. Modes 0 to 2 are always offered. Mode 3 joins the cycle
 * once mastery reaches 1000, and it can only be slotted, activated or pressed while the instance
 * counts as mastered. canActivateSkill and onPressed both check cooldowns and domain state. While
 * the domain is active, every positive hit the owner deals is doubled.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class SovereignSkill extends Skill {
    /**
     * Mode numbers are also passed to onCoolDown as the cooldown index for that mode.
     */
    public static final int ARISE_MODE = 0;
    public static final int SHADOW_STORAGE_MODE = 1;
    public static final int SHADOW_EXCHANGE_MODE = 2;
    public static final int SOVEREIGNS_DOMAIN_MODE = 3;
    private static final int MAX_MASTERY = 1000;
    private static final double REACQUISITION_EP_REQUIREMENT = 200000.0D;

    public SovereignSkill() {
        super(SkillType.UNIQUE);
    }

    public int getMaxMastery() {
        // Same value as MAX_MASTERY, which isDomainUnlocked compares against, so full mastery is
        // what adds the fourth mode.
        return 1000;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return 200000.0D;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("tensura_lower", "textures/skill/sovereign.png");
    }

    public int getModes(final ManasSkillInstance instance) {
        // The count comes from getMastery, while slotting and activating the domain test
        // isMastered instead.
        return isDomainUnlocked(instance) ? 4 : 3;
    }

    public boolean canScroll(final ManasSkillInstance instance, final LivingEntity user, final int mode) {
        return true;
    }

    /**
     * Cycles 0→1→2(→3)→0 forward and the other way in reverse. A currentMode outside the valid
     * range jumps to the first mode going forward or the last going back. Example: with the domain
     * locked, mode 3 moves to 0 forward or 2 in reverse.
     */
    public int nextMode(final LivingEntity user, final ManasSkillInstance instance, final int currentMode, final boolean reverse) {
        boolean domainUnlocked = isDomainUnlocked(instance);
        if (!domainUnlocked) {
            if (currentMode < ARISE_MODE || currentMode > SHADOW_EXCHANGE_MODE) {
                return reverse ? SHADOW_EXCHANGE_MODE : ARISE_MODE;
            }

            if (reverse) {
                return switch (currentMode) {
                    case ARISE_MODE -> SHADOW_EXCHANGE_MODE;
                    case SHADOW_STORAGE_MODE -> ARISE_MODE;
                    case SHADOW_EXCHANGE_MODE -> SHADOW_STORAGE_MODE;
                    default -> ARISE_MODE;
                };
            }

            return switch (currentMode) {
                case ARISE_MODE -> SHADOW_STORAGE_MODE;
                case SHADOW_STORAGE_MODE -> SHADOW_EXCHANGE_MODE;
                case SHADOW_EXCHANGE_MODE -> ARISE_MODE;
                default -> ARISE_MODE;
            };
        }

        if (currentMode < ARISE_MODE || currentMode > SOVEREIGNS_DOMAIN_MODE) {
            return reverse ? SOVEREIGNS_DOMAIN_MODE : ARISE_MODE;
        }

        if (reverse) {
            return switch (currentMode) {
                case ARISE_MODE -> SOVEREIGNS_DOMAIN_MODE;
                case SHADOW_STORAGE_MODE -> ARISE_MODE;
                case SHADOW_EXCHANGE_MODE -> SHADOW_STORAGE_MODE;
                case SOVEREIGNS_DOMAIN_MODE -> SHADOW_EXCHANGE_MODE;
                default -> ARISE_MODE;
            };
        }

        return switch (currentMode) {
            case ARISE_MODE -> SHADOW_STORAGE_MODE;
            case SHADOW_STORAGE_MODE -> SHADOW_EXCHANGE_MODE;
            case SHADOW_EXCHANGE_MODE -> SOVEREIGNS_DOMAIN_MODE;
            case SOVEREIGNS_DOMAIN_MODE -> ARISE_MODE;
            default -> ARISE_MODE;
        };
    }

    /**
     * Unknown mode numbers map to "unknown" rather than throwing.
     */
    public String getModeId(final ManasSkillInstance instance, final int mode) {
        return switch (mode) {
            case ARISE_MODE -> "arise";
            case SHADOW_STORAGE_MODE -> "shadow_storage";
            case SHADOW_EXCHANGE_MODE -> "shadow_exchange";
            case SOVEREIGNS_DOMAIN_MODE -> "sovereigns_domain";
            default -> "unknown";
        };
    }

    public Component getModeName(final ManasSkillInstance instance, final int mode) {
        MutableComponent component = switch (mode) {
            case ARISE_MODE -> Component.translatable("tensura_lower.skill.sovereign.mode.arise");
            case SHADOW_STORAGE_MODE -> Component.translatable("tensura_lower.skill.sovereign.mode.shadow_storage");
            case SHADOW_EXCHANGE_MODE -> Component.translatable("tensura_lower.skill.sovereign.mode.shadow_exchange");
            case SOVEREIGNS_DOMAIN_MODE -> Component.translatable("tensura_lower.skill.sovereign.mode.sovereigns_domain");
            default -> Component.literal("Unknown Mode");
        };
        return component;
    }

    /**
     * Modes 0 to 2 can always be slotted, the domain only on a mastered instance, and any other
     * number never.
     */
    public boolean canBeSlotted(final ManasSkillInstance instance, final LivingEntity user, final int mode) {
        if (mode >= ARISE_MODE && mode <= SHADOW_EXCHANGE_MODE) {
            return true;
        }
        if (mode == SOVEREIGNS_DOMAIN_MODE) {
            return instance.isMastered(user);
        }
        return false;
    }

    protected boolean canActivateInRaceLimit(final ManasSkillInstance instance, final int mode) {
        return true;
    }

    @Override
    public void onSkillMastered(final ManasSkillInstance instance, final LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        // Matches the call made before every domain cooldown read in canActivateSkill and
        // onPressed.
        SovereignsDomainHandler.ensureDomainCooldownSlot(instance);
        if (!entity.level().isClientSide()) {
            // Mastery makes the skill toggleable through canBeToggled. Here the server resets the
            // toggle to off, and markDirty flags the changed instance.
            instance.setToggled(false);
            instance.markDirty();
        }
    }

    @Override
    public boolean canActivateSkill(final ManasSkillInstance instance, final LivingEntity entity, final int mode) {
        if (!super.canActivateSkill(instance, entity, mode)) {
            return false;
        }
        if (mode < ARISE_MODE || mode > SOVEREIGNS_DOMAIN_MODE) {
            return false;
        }
        // Only arise and domain are gated on their own cooldown here; storage and exchange can
        // activate regardless.
        if (mode == ARISE_MODE && instance.onCoolDown(ARISE_MODE)) {
            return false;
        }
        // The domain needs mastery and a finished cooldown, and for server players no domain
        // already active. Other entities skip the active-domain check.
        if (mode == SOVEREIGNS_DOMAIN_MODE) {
            if (!instance.isMastered(entity)) {
                return false;
            }
            SovereignsDomainHandler.ensureDomainCooldownSlot(instance);
            if (instance.onCoolDown(SOVEREIGNS_DOMAIN_MODE)) {
                return false;
            }
            if (entity instanceof ServerPlayer player && SovereignsDomainHandler.isDomainActive(instance, player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the server only and ignores non-player entities. The arise and domain branches
     * recheck the conditions from canActivateSkill before acting.
     */
    public void onPressed(final ManasSkillInstance instance, final LivingEntity entity, final int keyNumber, final int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (mode == ARISE_MODE) {
            if (instance.onCoolDown(ARISE_MODE)) {
                return;
            }
            SovereignAriseHandler.attemptArise(instance, player);
        } else if (mode == SHADOW_STORAGE_MODE) {
            SovereignShadowStorageUiService.openStorage(instance, player);
        } else if (mode == SHADOW_EXCHANGE_MODE) {
            // Sneaking in exchange mode places an exchange anchor instead of opening the exchange
            // UI.
            if (player.isShiftKeyDown()) {
                SovereignShadowExchangeHandler.attemptPlaceExchangeAnchor(instance, player);
            } else {
                SovereignShadowExchangeUiService.openExchange(instance, player);
            }
        } else if (mode == SOVEREIGNS_DOMAIN_MODE) {
            if (!instance.isMastered(player)) {
                return;
            }
            SovereignsDomainHandler.ensureDomainCooldownSlot(instance);
            if (instance.onCoolDown(SOVEREIGNS_DOMAIN_MODE)) {
                return;
            }
            if (SovereignsDomainHandler.isDomainActive(instance, player)) {
                return;
            }
            SovereignsDomainHandler.attemptActivate(instance, player);
        }
    }

    public boolean canBeToggled(final ManasSkillInstance instance, final LivingEntity entity) {
        return instance.isMastered(entity);
    }

    @Override
    public void onForgetSkill(final ManasSkillInstance instance, final LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // The toggle is cleared before the parent's forget logic runs.
            instance.setToggled(false);
        }
        super.onForgetSkill(instance, entity);
    }

    public boolean onDamageEntity(
            final ManasSkillInstance instance,
            final LivingEntity entity,
            final LivingEntity target,
            final DamageSource source,
            final Changeable<Float> damage
    ) {
        // Every path returns true; the hook only ever changes the damage value.
        if (entity.level().isClientSide()) {
            return true;
        }
        if (!(entity instanceof ServerPlayer player)) {
            return true;
        }
        if (!SovereignsDomainHandler.isDomainActive(instance, player)) {
            return true;
        }

        Float currentDamage = damage.get();
        // Null, zero or negative damage is left untouched.
        if (currentDamage == null || currentDamage <= 0.0F) {
            return true;
        }

        // Computed in double and narrowed back to float: a 7.5 hit becomes 15.0.
        damage.set((float) (currentDamage * 2.0D));
        return true;
    }

    /**
     * A null instance counts as locked, which keeps getModes at 3 and nextMode on the three-mode
     * cycle.
     */
    private static boolean isDomainUnlocked(final ManasSkillInstance instance) {
        return instance != null && instance.getMastery() >= MAX_MASTERY;
    }
}
