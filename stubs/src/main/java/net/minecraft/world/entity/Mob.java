// Stand-in for Minecraft 1.21.1's Mob: an entity with AI: a target it walks to and strikes, and navigation.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private static final AttributeSupplier MOB_ATTRIBUTES = createMobAttributes().build();
    private static final int ATTACK_INTERVAL_TICKS = 20;

    private final PathNavigation navigation = new PathNavigation(this);
    private final Brain<?> brain = new Brain<>();
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean aggressive;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        return MOB_ATTRIBUTES;
    }

    /**
     * Readies a newly spawned mob for its place and difficulty; the stand-in's mobs spawn as they
     * are, without the game's random gear.
     */
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData spawnData) {
        return spawnData;
    }

    /** The stand-in has no leads. */
    public boolean isLeashed() {
        return false;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** LivingChangeTargetEvent may cancel the change or pick another target. */
    public void setTarget(LivingEntity newTarget) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(
                new LivingChangeTargetEvent(this, newTarget, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) {
            target = event.getNewAboutToBeSetTarget();
        }
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** A melee hit for the mob's attack damage; mobs without that attribute cannot strike. */
    public boolean doHurtTarget(Entity victim) {
        if (getAttribute(Attributes.ATTACK_DAMAGE) == null) {
            return false;
        }
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return victim.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Mobs that catch fire in daylight, as zombies and skeletons do. */
    protected boolean isSunSensitive() {
        return false;
    }

    /** Daytime, under open sky and not in rain. */
    protected boolean isSunBurnTick() {
        BlockPos eyes = BlockPos.containing(getX(), getEyeY(), getZ());
        // Unlike the game's check, there is no light-level test or random roll, so every open-sky
        // daytime tick counts, and only rain, not water or powder snow, prevents it.
        return level().isDay() && level().canSeeSky(eyes) && !level().isRainingAt(eyes);
    }

    @Override
    protected int getBaseExperienceReward() {
        // A fixed 5 here; the game's Mob returns its xpReward field, 0 unless a subclass sets it.
        return 5;
    }

    /** The plain AI: chase a living target and strike it once a second when in reach. */
    @Override
    protected void aiStep() {
        if (isSunSensitive() && isSunBurnTick() && getRemainingFireTicks() < 160) {
            setRemainingFireTicks(160);
        }
        if (!noAi) {
            if (target != null && !target.isAlive()) {
                setTarget(null);
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            if (target != null) {
                navigation.moveTo(target, 1.0D);
                double reach = getBbWidth() * 2.0D * getBbWidth() * 2.0D + target.getBbWidth();
                if (distanceToSqr(target) <= reach && attackCooldown == 0) {
                    attackCooldown = ATTACK_INTERVAL_TICKS;
                    doHurtTarget(target);
                }
            }
            navigation.tick();
        }
        super.aiStep();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("NoAI", noAi);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.getBoolean("NoAI");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }
}
