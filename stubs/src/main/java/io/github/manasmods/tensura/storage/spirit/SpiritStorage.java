// Stand-in for Tensura's spirit storage: the ISpiritWielder each living entity carries.
package io.github.manasmods.tensura.storage.spirit;

public class SpiritStorage implements ISpiritWielder {
    private int spiritCooldown;
    private int dirtyMarks;

    @Override
    public int getSpiritCooldown() {
        return spiritCooldown;
    }

    @Override
    public void setSpiritCooldown(int ticks) {
        spiritCooldown = Math.max(0, ticks);
    }

    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }
}
