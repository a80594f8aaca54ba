// Stand-in for Tensura's MagicCircle: a magic circle cast at a spot for a while, as a spell shows.
package io.github.manasmods.tensura.entity.magic;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MagicCircle {
    /** Every circle cast, in order, as the clients were told to show them. */
    public static final List<Cast> CAST = new ArrayList<>();

    private MagicCircle() {}

    /** Shows a circle of the given size for lifeTicks at the position; the cost pair is what casting took (magicules, aura). */
    public static void castMagicCircle(float size, int lifeTicks, Vec3 position, MagicCircleVariant variant, LivingEntity caster,
                                       ManasSkill skill, int mode, Pair<Double, Double> cost) {
        CAST.add(new Cast(size, lifeTicks, position, variant, caster, skill, mode, cost));
    }

    public record Cast(float size, int lifeTicks, Vec3 position, MagicCircleVariant variant, LivingEntity caster,
                       ManasSkill skill, int mode, Pair<Double, Double> cost) {}
}
