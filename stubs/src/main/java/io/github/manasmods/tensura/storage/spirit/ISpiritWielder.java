// Stand-in for Tensura's ISpiritWielder: an entity's bond with spirits, with the cooldown on calling them.
package io.github.manasmods.tensura.storage.spirit;

public interface ISpiritWielder {
    int getSpiritCooldown();

    void setSpiritCooldown(int ticks);

    void markDirty();
}
