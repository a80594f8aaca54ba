// Stand-in for Tensura's existence storage: the IExistence each living entity carries, with its regeneration.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public class ExistenceStorage implements IExistence {
    /** Share of the maximum regained each second at a multiplier of 1. */
    private static final double REGEN_SHARE_PER_SECOND = 0.01D;

    private final LivingEntity owner;
    private double ep;
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private String name;
    private UUID permanentOwner;
    private UUID temporaryOwner;
    private UUID summoner;
    private boolean skippingEPDrop;
    private int sleepModeTime;
    private int dirtyMarks;

    /** A new existence starts full, its EP the sum of its maxima. */
    public ExistenceStorage(LivingEntity owner) {
        this.owner = owner;
        this.magicule = EnergyHelper.getMaxMagicule(owner);
        this.aura = EnergyHelper.getMaxAura(owner);
        this.spiritualHealth = owner.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        this.ep = magicule + aura;
    }

    protected LivingEntity getOwner() {
        return owner;
    }

    /** Once a second: magicules, aura and spiritual health grow back towards their maxima. */
    public static void handleEnergyRegen(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxMagicule = EnergyHelper.getMaxMagicule(entity);
        if (existence.getMagicule() < maxMagicule) {
            existence.setMagicule(Math.min(maxMagicule, existence.getMagicule()
                    + maxMagicule * REGEN_SHARE_PER_SECOND * entity.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER)));
        }
        double maxAura = EnergyHelper.getMaxAura(entity);
        if (existence.getAura() < maxAura) {
            existence.setAura(Math.min(maxAura, existence.getAura()
                    + maxAura * REGEN_SHARE_PER_SECOND * entity.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER)));
        }
        double maxSpiritualHealth = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (existence.getSpiritualHealth() < maxSpiritualHealth) {
            existence.setSpiritualHealth(Math.min(maxSpiritualHealth, existence.getSpiritualHealth()
                    + entity.getAttributeValue(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION)));
        }
    }

    @Override
    public double getEP() {
        return ep;
    }

    @Override
    public void setEP(double ep) {
        this.ep = Math.max(0.0D, ep);
    }

    @Override
    public double getMagicule() {
        return magicule;
    }

    @Override
    public void setMagicule(double magicule) {
        this.magicule = Math.max(0.0D, magicule);
    }

    @Override
    public double getAura() {
        return aura;
    }

    @Override
    public void setAura(double aura) {
        this.aura = Math.max(0.0D, aura);
    }

    @Override
    public double getSpiritualHealth() {
        return spiritualHealth;
    }

    @Override
    public void setSpiritualHealth(double spiritualHealth) {
        this.spiritualHealth = Math.max(0.0D, spiritualHealth);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public UUID getPermanentOwner() {
        return permanentOwner;
    }

    @Override
    public void setPermanentOwner(UUID owner) {
        this.permanentOwner = owner;
    }

    @Override
    public UUID getTemporaryOwner() {
        return temporaryOwner;
    }

    @Override
    public void setTemporaryOwner(UUID owner) {
        this.temporaryOwner = owner;
    }

    @Override
    public UUID getSummoner() {
        return summoner;
    }

    @Override
    public void setSummoner(UUID summoner) {
        this.summoner = summoner;
    }

    @Override
    public boolean isSkippingEPDrop() {
        return skippingEPDrop;
    }

    @Override
    public void setSkippingEPDrop(boolean skipping) {
        this.skippingEPDrop = skipping;
    }

    @Override
    public void setSleepModeTime(int ticks) {
        this.sleepModeTime = ticks;
    }

    @Override
    public int getSleepModeTime() {
        return sleepModeTime;
    }

    /** The stand-in has no Harvest Festival. */
    @Override
    public int getHarvestTick() {
        return 0;
    }

    @Override
    public int getHarvestGiftTick() {
        return 0;
    }

    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }
}
