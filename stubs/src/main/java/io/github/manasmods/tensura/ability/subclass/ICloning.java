// Stand-in for Tensura's ICloning: a skill whose clones it steers; the host calls it on each clone's tick.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.world.entity.LivingEntity;

public interface ICloning {
    default void onCloneTick(CloneEntity clone, LivingEntity owner) {}
}
