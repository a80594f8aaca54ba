// Stand-in for Tensura's TensuraProjectile: a projectile cast by an ability, carrying its damage and magicule cost; GeckoLib draws it.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class TensuraProjectile extends Projectile implements GeoEntity {
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private ManasSkillInstance skill;
    private double mpCost;
    private float damage;
    private float secondaryDamage;
    private boolean elementalAttack = true;

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) {
        super(type, level);
    }

    /** Its model holds still: the stand-in's projectiles run no animations. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /** The ability that cast this projectile, and what that mode costs its caster. */
    public void setSkill(LivingEntity caster, ManasSkillInstance instance, TensuraSkill skill, int mode) {
        this.skill = instance;
        this.mpCost = skill.getMagiculeCost(caster, instance, mode);
    }

    public ManasSkillInstance getSkill() {
        return skill;
    }

    public double getMpCost() {
        return mpCost;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    /** Damage dealt on top of the main hit, such as an element's; none unless the ability sets it. */
    public float getSecondaryDamage() {
        return secondaryDamage;
    }

    public boolean isElementalAttack() {
        return elementalAttack;
    }

    public void setElementalAttack(boolean elementalAttack) {
        this.elementalAttack = elementalAttack;
    }

    /** Damage of the given type from this projectile and its owner, carrying the ability and its cost. */
    public DamageSource getDamageSource(ResourceKey<DamageType> damageType, float costMultiplier) {
        DamageSource source = damageSources().source(damageType, this, getOwner());
        source.tensura$setAbilityInstance(skill);
        source.tensura$setMagiculeCost(mpCost * costMultiplier);
        return source;
    }

    /** A cast projectile hits as indirect magic. */
    public DamageSource getDamageSource() {
        return getDamageSource(DamageTypes.INDIRECT_MAGIC, 1.0F);
    }

    /** Faces the way it flies. */
    public void updateRotation() {
        Vec3 motion = getDeltaMovement();
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
    }
}
