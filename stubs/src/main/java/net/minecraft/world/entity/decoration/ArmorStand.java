// Stand-in for Minecraft 1.21.1's ArmorStand: a living entity that is only a stand for armour; a marker stand has no hitbox.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    /** A marker takes no room at all. */
    @Override
    public EntityDimensions getDimensions() {
        return marker ? EntityDimensions.scalable(0.0F, 0.0F) : super.getDimensions();
    }

    /** Nothing can strike or collide with a marker. */
    @Override
    public boolean isPickable() {
        return !marker && super.isPickable();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Marker", marker);
        tag.putBoolean("NoBasePlate", noBasePlate);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        marker = tag.getBoolean("Marker");
        refreshDimensions();
        noBasePlate = tag.getBoolean("NoBasePlate");
    }
}
