// Stand-in for Tensura's ISubordinate: a creature that serves an owner and takes orders.
package io.github.manasmods.tensura.entity.template.subclass;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public interface ISubordinate {
    UUID getOwnerUUID();

    void tame(Player owner);

    void resetOwner(UUID owner);

    boolean isOrderedToSit();

    void setOrderedToSit(boolean orderedToSit);

    boolean isInSittingPose();

    void setInSittingPose(boolean sitting);

    boolean isWandering();

    void setWandering(boolean wandering);

    BlockPos getWanderPos();

    void setWanderPos(BlockPos pos);

    int getBehaviour();

    void setBehaviour(int behaviour);
}
