// Stand-in for Tensura's INameEvolution: a creature that evolves when named.
package io.github.manasmods.tensura.entity.template.subclass;

import net.minecraft.world.entity.player.Player;

public interface INameEvolution {
    boolean canBeNamed(Player player);
}
