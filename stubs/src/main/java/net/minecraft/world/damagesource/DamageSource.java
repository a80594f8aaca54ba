// Stand-in for Minecraft 1.21.1's DamageSource: a damage type with the entities that dealt it, and what Tensura adds to it.
package net.minecraft.world.damagesource;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource implements TensuraDamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private ManasSkillInstance abilityInstance;
    private Magic.MagicType magicType;
    private double magiculeCost;
    private boolean dodgeBypass;
    private float resistanceBypassLevel;
    private float barrierBypassLevel;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    /** The entity that is responsible, such as the shooter of an arrow. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that struck, such as the arrow itself. */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isDirect() {
        return causingEntity == directEntity;
    }

    /**
     * Always the direct entity's position here; vanilla also lets a source carry a fixed position
     * of its own and returns that first.
     */
    public Vec3 getSourcePosition() {
        return directEntity != null ? directEntity.position() : null;
    }

    public DamageType type() {
        return type.value();
    }

    public Holder<DamageType> typeHolder() {
        return type;
    }

    public String getMsgId() {
        return type().msgId();
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }

    @Override
    public ManasSkillInstance tensura$getAbilityInstance() {
        return abilityInstance;
    }

    @Override
    public void tensura$setAbilityInstance(ManasSkillInstance instance) {
        this.abilityInstance = instance;
    }

    @Override
    public Magic.MagicType tensura$getMagicType() {
        return magicType;
    }

    @Override
    public void tensura$setMagicType(Magic.MagicType type) {
        this.magicType = type;
    }

    @Override
    public double tensura$getMagiculeCost() {
        return magiculeCost;
    }

    @Override
    public void tensura$setMagiculeCost(double cost) {
        this.magiculeCost = cost;
    }

    /** The stand-in's sources never strike the soul. */
    @Override
    public boolean tensura$isSpiritual() {
        return false;
    }

    /** The stand-in converts no damage to physical. */
    @Override
    public boolean tensura$isPhysicalConverted() {
        return false;
    }

    @Override
    public void tensura$setDodgeBypass() {
        this.dodgeBypass = true;
    }

    @Override
    public boolean tensura$isDodgeBypass() {
        return dodgeBypass;
    }

    @Override
    public float tensura$getResistanceBypassLevel() {
        return resistanceBypassLevel;
    }

    @Override
    public void tensura$setResistanceBypassLevel(float level) {
        this.resistanceBypassLevel = level;
    }

    @Override
    public float tensura$getBarrierBypassLevel() {
        return barrierBypassLevel;
    }

    @Override
    public void tensura$setBarrierBypassLevel(float level) {
        this.barrierBypassLevel = level;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
