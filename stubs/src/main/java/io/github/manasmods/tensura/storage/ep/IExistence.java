// Stand-in for Tensura's IExistence: an entity's existence: EP, magicules, aura, soul, name and owners.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getEP();

    void setEP(double ep);

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    String getName();

    void setName(String name);

    UUID getPermanentOwner();

    void setPermanentOwner(UUID owner);

    UUID getTemporaryOwner();

    void setTemporaryOwner(UUID owner);

    UUID getSummoner();

    void setSummoner(UUID summoner);

    /** Whether the entity drops no EP to its killer. */
    boolean isSkippingEPDrop();

    void setSkippingEPDrop(boolean skipping);

    /** Ticks of sleep mode, in which magicules recover; negative when it is cleared. */
    int getSleepModeTime();

    void setSleepModeTime(int ticks);

    /** Ticks left of the Harvest Festival and of its gift, while an evolution completes. */
    int getHarvestTick();

    int getHarvestGiftTick();

    /** Queues a sync to the client. */
    void markDirty();
}
