// Stand-in for Tensura's CloneEntity: a copy of its owner that fights for them, steered each tick by the skill that made it, for a set life.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.subclass.ICloning;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CloneEntity extends TamableAnimal {
    private ManasSkillInstance skill;
    private int life = -1;
    private int ownerCommand;
    private int behaviour;
    private boolean orderedToSit;

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    /**
     * Unlike TamableAnimal.tame, this only sets the owner; isTame() stays false.
     */
    public void tame(Player owner) {
        setOwnerUUID(owner.getUUID());
    }

    public LivingEntity getOwner() {
        return getOwnerUUID() != null && level() instanceof ServerLevel level
                && level.getEntity(getOwnerUUID()) instanceof LivingEntity owner ? owner : null;
    }

    /** The skill instance that made the clone, which steers it. */
    public void setSkill(ManasSkillInstance skill) {
        this.skill = skill;
    }

    public ManasSkillInstance getSkill() {
        return skill;
    }

    /** Ticks the clone has left; -1 lasts until something ends it. */
    public void setLife(int life) {
        this.life = life;
    }

    /** The host's owner order and fighting behaviour; the stand-in's clone just fights its target. */
    public void setOwnerCommand(int ownerCommand) {
        this.ownerCommand = ownerCommand;
    }

    public int getOwnerCommand() {
        return ownerCommand;
    }

    public void setBehaviour(int behaviour) {
        this.behaviour = behaviour;
    }

    public int getBehaviour() {
        return behaviour;
    }

    /**
     * Skips TamableAnimal's setter, so isOrderedToSit() stays false; only tick reads this flag.
     */
    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    /** Wears and holds what the original does. */
    public void copyEquipments(LivingEntity original) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, original.getItemBySlot(slot).copy());
        }
    }

    /** Ages, hands the tick to the skill that made it, then acts unless told to sit. */
    @Override
    public void tick() {
        if (!level().isClientSide()) {
            if (life > 0 && --life == 0) {
                discard();
                return;
            }
            if (skill != null && skill.getSkill() instanceof ICloning cloning) {
                cloning.onCloneTick(this, getOwner());
                if (isRemoved()) {
                    return;
                }
            }
            setNoAi(orderedToSit);
        }
        super.tick();
    }
}
