// Stand-in for Minecraft 1.21.1's LivingEntity: health, attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Holds a living entity's attributes, health, effects and equipment, and runs a reduced form of
 * the game's damage, death, movement, ticking and saving paths, each posting the matching NeoForge
 * events. Several of the game's rules are left out, as noted where they apply.
 */
public abstract class LivingEntity extends Entity {
    private static final AttributeSupplier LIVING_ATTRIBUTES = createLivingAttributes().build();
    /** What is left of the motion each tick on the ground: the block's friction (0.6 for every block here) with the air's drag. */
    public static final double GROUND_DRAG = 0.6D * 0.91D;

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private Item lastMainHandItem = Items.AIR;
    private int useItemRemaining;
    public boolean swinging;
    private float yHeadRot;
    public float yBodyRot;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        DefaultAttributes.baseValues(type, defaultAttributes()).forEach((attribute, base) ->
                attributes.put(attribute, new AttributeInstance(attribute, base, this::onAttributeChanged)));
        this.health = getMaxHealth();
        refreshDimensions();
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.JUMP_STRENGTH);
    }

    /** The attributes a type without its own registration gets. */
    protected AttributeSupplier defaultAttributes() {
        return LIVING_ATTRIBUTES;
    }

    // Attributes

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.unwrapKey().map(Object::toString).orElse("?"));
        }
        return instance.getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? 0.0D : instance.getBaseValue();
    }

    private void onAttributeChanged() {
        if (attributes.containsKey(Attributes.MAX_HEALTH) && health > getMaxHealth()) {
            health = getMaxHealth();
        }
        if (attributes.containsKey(Attributes.SCALE)) {
            refreshDimensions();
        }
    }

    public float getScale() {
        // Entity's constructor places the entity before these fields exist.
        AttributeInstance scale = attributes == null ? null : attributes.get(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    @Override
    public EntityDimensions getDimensions() {
        return super.getDimensions().scale(getScale());
    }

    public int getArmorValue() {
        AttributeInstance armor = attributes.get(Attributes.ARMOR);
        return armor == null ? 0 : (int) Math.floor(armor.getValue());
    }

    // Health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        absorptionAmount = Math.max(0.0F, amount);
    }

    /** LivingHealEvent may cancel or change the healing. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && health > 0.0F && event.getAmount() > 0.0F) {
            setHealth(health + event.getAmount());
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Everyone here is right-handed. */
    public HumanoidArm getMainArm() {
        // In the game a mob may be left-handed, and a player chooses a side in the options.
        return HumanoidArm.RIGHT;
    }

    /** Whether this may fight the target at all: not one that cannot be hurt, is unseen or is gone. */
    public boolean canAttack(LivingEntity target) {
        // The game also refuses a player target on peaceful difficulty; this stub does not.
        return !target.isInvulnerable() && !target.isSpectator() && target.isAlive();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    // Damage and death

    /**
     * The game's damage path: LivingIncomingDamageEvent may cancel or change the amount, then
     * invulnerability frames, armor, LivingDamageEvent.Pre and .Post, and death at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, no shield blocking is checked and no knockback or hurt sound follows a
        // hit; a hit only changes health, the invulnerability window and the attacker records.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            lastHurtByMob = living;
            lastHurtByMobTimestamp = tickCount;
            living.lastHurtMob = this;
            living.lastHurtMobTimestamp = living.tickCount;
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
                lastHurtByPlayerTime = 100;
            }
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            // Only armor reduces the damage here; the game also lowers it for the Resistance
            // effect and for protection enchantments, which this stub skips.
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(absorptionAmount, damage);
        setAbsorptionAmount(absorptionAmount - absorbed);
        float dealt = damage - absorbed;
        if (dealt > 0.0F) {
            setHealth(health - dealt);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, dealt));
    }

    /** LivingDeathEvent may cancel the death, as a totem would. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        dropAllDeathLoot(source);
    }

    /** Experience a player earns for the kill. */
    protected int getBaseExperienceReward() {
        return 0;
    }

    /**
     * What the entity drops: its held and worn items (LivingDropsEvent may clear or cancel them),
     * and for a player's kill the experience (LivingExperienceDropEvent may change it).
     */
    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        // Unlike the game, a mob drops every equipped item rather than each by a per-slot drop
        // chance, no loot table is rolled, and a player drops nothing, not even the inventory.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && !(this instanceof Player)) {
                drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
        if (lastHurtByPlayer != null && getBaseExperienceReward() > 0) {
            LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(
                    new LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward()));
            if (!event.isCanceled()) {
                // The game drops experience orbs at the entity; this stub adds the points straight
                // to the killing player.
                lastHurtByPlayer.giveExperiencePoints(event.getDroppedExperience());
            }
        }
    }

    public boolean isDead() {
        return dead;
    }

    /** Pushes away from the given direction, weakened by knockback resistance. */
    /** LivingKnockBackEvent may weaken the push or cancel it. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength));
        if (event.isCanceled()) {
            return;
        }
        strength = event.getStrength() * (1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0D) {
            return;
        }
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0D - push.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y,
                motion.z / 2.0D - push.z);
    }

    /** True when no block stands between this entity's eyes and the other's. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    // Effects

    /** The effects that queries read; a client's copy of an entity reads the ones it mirrors. */
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return getActiveEffectsMap().values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return getActiveEffectsMap().containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return getActiveEffectsMap().get(effect.value());
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** MobEffectEvent.Applicable may refuse; a new or stronger effect fires MobEffectEvent.Added. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (level().isClientSide()) {
            return false;
        }
        MobEffectEvent.Applicable applicable = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance, source));
        if (!applicable.getApplicationResult()) {
            return false;
        }
        MobEffect type = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(type);
        if (old == null) {
            NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, null, instance, source));
            activeEffects.put(type, instance);
            type.onEffectStarted(this, instance.getAmplifier());
            type.addAttributeModifiers(this, instance.getAmplifier());
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(old);
        if (old.update(instance)) {
            NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, before, old, source));
            type.removeAttributeModifiers(this);
            type.addAttributeModifiers(this, old.getAmplifier());
            return true;
        }
        return false;
    }

    /** MobEffectEvent.Remove may keep the effect. */
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect.value());
        if (instance == null || NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance)).isCanceled()) {
            return false;
        }
        activeEffects.remove(effect.value());
        effect.value().removeAttributeModifiers(this);
        return true;
    }

    public boolean removeAllEffects() {
        boolean removed = false;
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            removed |= removeEffect(instance.getEffect());
        }
        return removed;
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (!instance.tick(this)) {
                if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance)).isCanceled()) {
                    MobEffect type = instance.getEffect().value();
                    activeEffects.remove(type);
                    type.removeAttributeModifiers(this);
                }
            }
        }
    }

    // Equipment and item use

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * updateSelf is ignored: the game also restarts the swing timer and sends the swing animation
     * to nearby players.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    /** LivingEntityUseItemEvent.Start may cancel the use or change how long it lasts. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        LivingEntityUseItemEvent.Start event = NeoForge.EVENT_BUS.post(
                new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (!event.isCanceled()) {
            useItem = stack;
            useItemRemaining = event.getDuration();
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return getMainHandItem() == useItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /** Letting go of the use key before the use finished: the item hears how long was left. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack used = useItem;
            int remaining = useItemRemaining;
            stopUsingItem();
            used.getItem().releaseUsing(used, level(), this, remaining);
        }
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Counts a held use down and finishes it through the item, as the game does each tick. */
    protected void updatingUsingItem() {
        if (isUsingItem() && --useItemRemaining <= 0) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = getUsedItemHand();
            stopUsingItem();
            if (result != getItemInHand(hand)) {
                setItemInHand(hand, result);
            }
        }
    }

    public boolean isFallFlying() {
        return false;
    }

    /** Whether using up items takes nothing from this entity, as for creative players. */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // Ticking

    @Override
    public void tick() {
        super.tick();
        // A client copy stops here, so it neither moves nor ticks effects; in the game aiStep and
        // effect ticking run on both sides.
        if (level().isClientSide()) {
            return;
        }
        detectEquipmentUpdates();
        tickEffects();
        updatingUsingItem();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) {
            lastHurtByPlayer = null;
        }
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    /** A new item in the main hand trades the old one's attribute modifiers for its own. */
    private void detectEquipmentUpdates() {
        // Only the main hand is watched, and by item rather than by stack; the game compares every
        // slot's stack and applies the modifiers of each changed one.
        Item held = getMainHandItem().getItem();
        if (held == lastMainHandItem) {
            return;
        }
        for (ItemAttributeModifiers.Entry entry : lastMainHandItem.getDefaultAttributeModifiers().modifiers()) {
            AttributeInstance instance = getAttribute(entry.attribute());
            if (instance != null) {
                instance.removeModifier(entry.modifier().id());
            }
        }
        for (ItemAttributeModifiers.Entry entry : held.getDefaultAttributeModifiers().modifiers()) {
            AttributeInstance instance = getAttribute(entry.attribute());
            if (instance != null) {
                instance.addTransientModifier(entry.modifier());
            }
        }
        lastMainHandItem = held;
    }

    /** A dead mob is removed after twenty ticks; players wait for respawn. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !(this instanceof Player)) {
            remove(RemovalReason.KILLED);
        }
    }

    /** Moves by the current motion with gravity, drag and ground friction, stopping at solid blocks. */
    protected void aiStep() {
        // On the ground the block underfoot's friction slows it too.
        double drag = onGround() ? GROUND_DRAG : 0.91D;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity() && !noPhysics) {
            motion = motion.add(0.0D, -0.08D, 0.0D);
        }
        move(motion);
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * drag, after.y * 0.98D, after.z * drag);
    }

    protected void move(Vec3 motion) {
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        double x = motion.x;
        double y = motion.y;
        double z = motion.z;
        // Each axis that would collide is zeroed outright; the game moves the entity up to the
        // obstacle and lets it step up blocks by its step height, and neither happens here.
        if (!level().noCollision(this, getBoundingBox().move(0.0D, y, 0.0D))) {
            setOnGround(y < 0.0D);
            if (y < 0.0D) {
                causeFallDamage();
            }
            y = 0.0D;
        } else {
            setOnGround(false);
            if (y < 0.0D) {
                fallDistance -= (float) y;
            }
        }
        if (!level().noCollision(this, getBoundingBox().move(x, y, 0.0D))) {
            x = 0.0D;
        }
        if (!level().noCollision(this, getBoundingBox().move(x, y, z))) {
            z = 0.0D;
        }
        horizontalCollision = x != motion.x || z != motion.z;
        setPos(getX() + x, getY() + y, getZ() + z);
        setDeltaMovement(x, y, z);
    }

    /** Landing after more than three blocks of fall hurts one point per further block. */
    protected void causeFallDamage() {
        // The game takes the safe distance from an attribute and scales the result by the fall
        // damage multiplier; here these are fixed at three blocks and one.
        float damage = (float) Math.ceil(fallDistance - 3.0F);
        fallDistance = 0.0F;
        if (damage > 0.0F) {
            hurt(damageSources().fall(), damage);
        }
    }

    // Saving

    /** Health and attributes; the host's skill storage travels in the same data. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, active effects are not saved, so they do not survive a reload.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putShort("HurtTime", (short) hurtTime);
        ListTag saved = new ListTag();
        attributes.values().forEach(instance -> saved.add(instance.save()));
        tag.put("attributes", saved);
        tag.put("ManasCoreSkills", SkillStorage.of(this).save());
    }

    /** Attributes come back before health, so a raised maximum does not cut the health. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ListTag saved = tag.getList("attributes", Tag.TAG_COMPOUND);
        for (AttributeInstance instance : attributes.values()) {
            String id = BuiltInRegistries.ATTRIBUTE.getKey(instance.getAttribute().value()).toString();
            for (int i = 0; i < saved.size(); i++) {
                if (saved.getCompound(i).getString("id").equals(id)) {
                    instance.load(saved.getCompound(i));
                }
            }
        }
        SkillStorage.of(this).load(tag.getList("ManasCoreSkills", Tag.TAG_COMPOUND));
        if (tag.contains("Health", CompoundTag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
}
