// Stand-in for Tensura's battlewill arts: one art, learned by practice from negative mastery.
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import net.minecraft.resources.ResourceLocation;

public final class BattlewillSkills {
    public static final RegistrySupplier<Battlewill> AURA_SWORD = SkillRegistry.SKILLS.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "aura_sword"), () -> new Battlewill() {});

    private BattlewillSkills() {}

    public static void init() {}
}
