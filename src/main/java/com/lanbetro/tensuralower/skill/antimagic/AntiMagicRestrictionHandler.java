/*
 * Decides how the anti-magic skill restricts its holder's other skills, whether status effects
 * suppress a skill, and how a skill's magicule cost changes under anti-magic. isActivationAllowed
 * tests its cases in a fixed order. It lets through the anti-magic skill itself, battlewill,
 * unique or ultimate skills when their config flags are on, and any id listed in a comma-separated
 * config value. adjustNativeMagiculeCost combines hasAntiMagic and isActivationAllowed to scale
 * the costs of allowed skills. Suppression is a separate check driven only by two effects on the
 * user. No state is kept; the config is read again on every call.
 */
package com.lanbetro.tensuralower.skill.antimagic;

import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class AntiMagicRestrictionHandler {
    private AntiMagicRestrictionHandler() {
    }

    public static boolean hasAntiMagic(LivingEntity user) {
        // A null user counts as not having the skill; otherwise only the presence of the skill in
        // the user's skill storage matters.
        return user != null && SkillAPI.getSkillsFrom(user).getSkill(ModSkills.ANTI_MAGIC.get()).isPresent();
    }

    public static boolean isActivationAllowed(LivingEntity user, ManasSkillInstance instance) {
        // A missing instance or skill is allowed, so callers never block on incomplete data.
        if (instance == null || instance.getSkill() == null) {
            return true;
        }

        ManasSkill skill = instance.getSkill();
        if (skill == ModSkills.ANTI_MAGIC.get() || (Object) skill instanceof Battlewill) {
            return true;
        }

        // Only skill subclasses reach the type checks; a magic or other ability can pass only
        // through the configured id list below.
        if (skill instanceof Skill tensuraSkill) {
            Skill.SkillType type = tensuraSkill.getType();
            if (type == Skill.SkillType.UNIQUE && UniqueSkillsConfig.ANTI_MAGIC_ALLOW_ALL_UNIQUE_SKILLS.get()) {
                return true;
            }
            if (type == Skill.SkillType.ULTIMATE && UniqueSkillsConfig.ANTI_MAGIC_ALLOW_ALL_ULTIMATE_SKILLS.get()) {
                return true;
            }
        }

        ResourceLocation id = skill.getRegistryName();
        // The configured ids are lower-cased but the registry id is compared as it is; e.g. a
        // config of " Mod:Foo , bar:baz" allows "mod:foo" and "bar:baz".
        return id != null && configuredAllowedSkillIds().contains(id.toString());
    }

    public static boolean isBlockedBySuppression(LivingEntity user, ManasSkillInstance instance) {
        if (user == null || instance == null || instance.getSkill() == null) {
            return false;
        }

        // Anti-skill takes precedence: when it is present, magical interference is never consulted
        // and every ability except battlewill is blocked.
        if (user.hasEffect(ModEffects.getReference(ModEffects.ANTI_SKILL))) {
            return !((Object) instance.getSkill() instanceof Battlewill);
        }

        return user.hasEffect(ModEffects.getReference(ModEffects.MAGICAL_INTERFERENCE))
                && ((Object) instance.getSkill() instanceof Magic || isHealingSkill(instance));
    }

    // Healing skills are recognised by keywords in their registry path.
    public static boolean isHealingSkill(ManasSkillInstance instance) {
        if (instance == null || instance.getSkill() == null) {
            return false;
        }

        ResourceLocation id = instance.getSkill().getRegistryName();
        if (id == null) {
            return false;
        }

        String path = id.getPath();
        // The four substring checks match any path containing the word, e.g. "fast_regeneration",
        // while "healer" and "heal" match only the exact path.
        return path.contains("regeneration") || path.contains("regenerate") || path.contains("recovery")
                || path.contains("healing") || path.equals("healer") || path.equals("heal");
    }

    public static double adjustNativeMagiculeCost(LivingEntity user, ManasSkillInstance instance, int mode, double cost) {
        // NaN and infinite costs collapse to zero before any other rule.
        if (!Double.isFinite(cost)) {
            return 0.0D;
        }

        if (cost <= 0.0D
                || !hasAntiMagic(user)
                || instance == null
                || instance.getSkill() == ModSkills.ANTI_MAGIC.get()
                || !isActivationAllowed(user, instance)) {
            // Zero or negative costs, users without anti-magic, the anti-magic skill itself and
            // disallowed skills get max(0, cost), so negatives become 0 and the rest pass through
            // unscaled.
            return Math.max(0.0D, cost);
        }

        // This check sits after the allowance check, so these two skills are free only when they
        // are also allowed under anti-magic.
        if (isFreeInnateStrengthSkill(instance)) {
            return 0.0D;
        }

        // E.g. a cost of 200 with a multiplier of 0.5 becomes 100.
        return cost * UniqueSkillsConfig.ANTI_MAGIC_ALLOWED_COST_MULTIPLIER.get();
    }

    public static boolean isFreeInnateStrengthSkill(ManasSkillInstance instance) {
        if (instance == null || instance.getSkill() == null) {
            return false;
        }

        ResourceLocation id = instance.getSkill().getRegistryName();
        return id != null
                && "tensura".equals(id.getNamespace())
                && ("steel_strength".equals(id.getPath()) || "strengthen_body".equals(id.getPath()));
    }

    private static Set<String> configuredAllowedSkillIds() {
        String configured = UniqueSkillsConfig.ANTI_MAGIC_ALLOWED_SKILL_IDS.get();
        // A null or blank setting yields an empty set, so only the type flags can allow a skill.
        if (configured == null || configured.isBlank()) {
            return Set.of();
        }

        return Arrays.stream(configured.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }
}
