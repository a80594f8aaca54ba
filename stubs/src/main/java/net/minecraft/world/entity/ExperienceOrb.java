// Stand-in for Minecraft 1.21.1's ExperienceOrb: a ball of experience dropped in the world.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Saves nothing and holds no amount, unlike the game's orb.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
