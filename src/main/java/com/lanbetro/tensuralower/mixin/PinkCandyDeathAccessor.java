/*
 * Exposes LivingEntity's death flag and its last-player-attacker fields (the player and the hurt
 * timer) through generated Mixin accessors.
 */
package com.lanbetro.tensuralower.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface PinkCandyDeathAccessor {

    /**
     * Only a getter exists for dead, so callers can check whether the death has already been
     * committed but cannot change it.
     */
    @Accessor("dead")
    boolean tensuraLower$isDeathCommitted();

    @Accessor("lastHurtByPlayer")
    Player tensuraLower$getLastHurtByPlayer();

    @Accessor("lastHurtByPlayer")
    void tensuraLower$setLastHurtByPlayer(Player player);

    @Accessor("lastHurtByPlayerTime")
    int tensuraLower$getLastHurtByPlayerTime();

    @Accessor("lastHurtByPlayerTime")
    void tensuraLower$setLastHurtByPlayerTime(int lastHurtByPlayerTime);
}
