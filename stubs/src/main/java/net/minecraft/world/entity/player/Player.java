// Stand-in for Minecraft 1.21.1's Player: inventory, abilities, attacks and messages of a player.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private static final AttributeSupplier PLAYER_ATTRIBUTES = createAttributes().build();

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected int attackStrengthTicker;
    private int abilityUpdates;
    public int totalExperience;
    private boolean fallFlying;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.1D)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        return PLAYER_ATTRIBUTES;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Sends the abilities to the client; here the count of syncs is what the client would see. */
    public void onUpdateAbilities() {
        abilityUpdates++;
    }

    public int getAbilityUpdates() {
        return abilityUpdates;
    }

    public abstract boolean isCreative();

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    /** A message to the player: the action bar when overlay is set, else chat. */
    public abstract void displayClientMessage(Component message, boolean overlay);

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void giveExperiencePoints(int points) {
        // Minecraft also raises the score and the level progress and clamps the total between zero
        // and Integer.MAX_VALUE; this only adds.
        totalExperience += points;
    }

    public void awardStat(Stat<?> stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    public int getStat(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    // Equipment lives in the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.getFirst();
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /** Throws the stack in front of the player; ItemTossEvent may keep it out of the world. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // includeThrowerName is ignored here, while Minecraft records the thrower when it is set;
        // Minecraft also gives the item a pickup delay and a random spread.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3D));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) {
            return null;
        }
        level().addFreshEntity(item);
        return item;
    }

    /** The drop key: the selected stack (one item, or all) unless its item refuses to be dropped. */
    public boolean drop(boolean fullStack) {
        ItemStack selected = inventory.getSelected();
        if (selected.isEmpty() || !selected.getItem().onDroppedByPlayer(selected, this)) {
            return false;
        }
        ItemStack thrown = fullStack ? selected : selected.copyWithCount(1);
        if (fullStack) {
            inventory.items.set(inventory.selected, ItemStack.EMPTY);
        } else {
            selected.shrink(1);
        }
        return drop(thrown, true) != null;
    }

    /** The swap-hands key: LivingSwapItemsEvent.Hands may cancel it. */
    public void swapHands() {
        ItemStack offhand = getOffhandItem();
        ItemStack mainHand = getMainHandItem();
        if (!NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(this, offhand, mainHand)).isCanceled()) {
            setItemSlot(EquipmentSlot.OFFHAND, mainHand);
            setItemSlot(EquipmentSlot.MAINHAND, offhand);
        }
    }

    /** Closes the open menu (PlayerContainerEvent.Close), back to the inventory. */
    public void closeContainer() {
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }

    @Override
    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        fallFlying = true;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    /**
     * Whether breaking the block drops it: a block that needs a tool needs the right one in hand;
     * PlayerEvent.HarvestCheck may change the answer.
     */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        boolean base = !state.requiresCorrectToolForDrops() || getMainHandItem().getItem().isCorrectToolForDrops(getMainHandItem(), state);
        return NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(this, state, level, pos, base)).canHarvest();
    }

    // Attacks

    /** Whether this player's attacks may hurt the other; allies may not. */
    public boolean canHarmPlayer(Player other) {
        // Minecraft lets allies hurt each other when their team allows friendly fire; here allies
        // never may.
        return !isAlliedTo(other);
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0D / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0D);
    }

    /** How far the attack cooldown has recovered, 0 to 1. */
    public float getAttackStrengthScale(float partialTick) {
        return Mth.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** A melee swing at the target: AttackEntityEvent may cancel it; damage scales with the cooldown. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()
                || target.skipAttackInteraction(this)) {
            return;
        }
        // Only the cooldown scaling applies here; Minecraft also adds critical hits, sweeps,
        // knockback and enchantment bonuses.
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        resetAttackStrengthTicker();
        swing(InteractionHand.MAIN_HAND);
        if (damage > 0.0F) {
            target.hurt(damageSources().playerAttack(this), damage);
        }
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Hard work tires the player; creative players never tire. */
    public void causeFoodExhaustion(float exhaustion) {
        // Minecraft adds exhaustion only on the server; this adds it on either side.
        if (!getAbilities().invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    /** The items this player has just used and must wait to use again. */
    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        cooldowns.tick();
        // Minecraft ticks every compartment, armor and offhand included, on both sides; here only
        // the main slots tick, and only on the server.
        if (!level().isClientSide()) {
            for (int slot = 0; slot < inventory.items.size(); slot++) {
                ItemStack stack = inventory.items.get(slot);
                if (!stack.isEmpty()) {
                    stack.getItem().inventoryTick(stack, level(), this, slot, slot == inventory.selected);
                }
            }
        }
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
