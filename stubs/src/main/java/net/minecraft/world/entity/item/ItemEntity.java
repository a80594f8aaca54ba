// Stand-in for Minecraft 1.21.1's ItemEntity: a stack lying in the world, picked up by a player who walks into it.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int DEFAULT_PICKUP_DELAY = 10;

    private ItemStack item = ItemStack.EMPTY;
    private UUID target;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** Only this player may pick it up. */
    public void setTarget(UUID target) {
        this.target = target;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = DEFAULT_PICKUP_DELAY;
    }

    /** The item may act on its own first; then, once the delay is over, a player touching it takes what fits. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && item.getItem().onEntityItemUpdate(item, this)) {
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        } else if (!level().isClientSide()) {
            for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0D))) {
                if (target == null || target.equals(player.getUUID())) {
                    player.getInventory().add(item);
                }
            }
        }
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Nothing is saved here, while vanilla stores the stack, pickup delay, age and owner.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}
}
