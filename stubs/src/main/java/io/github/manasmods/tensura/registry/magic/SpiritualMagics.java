// Stand-in for Tensura's SpiritualMagics: the host's spiritual magic the mod grants or checks for.
package io.github.manasmods.tensura.registry.magic;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.necromancy.CurseBindMagic;

import net.minecraft.resources.ResourceLocation;

public final class SpiritualMagics {
    /** A curse that weakens its target. */
    public static final RegistrySupplier<Magic> CURSE = SkillRegistry.SKILLS.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "curse"), () -> new Magic(Magic.MagicType.SPIRITUAL, 20) {});
    public static final RegistrySupplier<CurseBindMagic> CURSE_BIND = SkillRegistry.SKILLS.register(
            ResourceLocation.fromNamespaceAndPath("tensura", "curse_bind"), CurseBindMagic::new);

    private SpiritualMagics() {}

    public static void init() {}
}
