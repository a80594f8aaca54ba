// Stand-in for Tensura's ability storage: the IAbility each living entity carries, three presets of nine slots.
package io.github.manasmods.tensura.storage.ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityStorage implements IAbility {
    private static final int PRESETS = 3;
    private static final int SLOTS = 9;

    private final List<List<AbilitySlot>> presets = new ArrayList<>();
    private int selectedPreset;
    private int dirtyMarks;

    public AbilityStorage() {
        for (int preset = 0; preset < PRESETS; preset++) {
            List<AbilitySlot> slots = new ArrayList<>();
            for (int slot = 0; slot < SLOTS; slot++) {
                slots.add(new AbilitySlot());
            }
            presets.add(slots);
        }
    }

    @Override
    public List<List<AbilitySlot>> getPresets() {
        return presets;
    }

    @Override
    public List<AbilitySlot> getAbilitySlots(int preset) {
        return presets.get(preset);
    }

    @Override
    public int getSelectedPreset() {
        return selectedPreset;
    }

    @Override
    public void setSelectedPreset(int preset) {
        selectedPreset = preset;
    }

    @Override
    public void markDirty() {
        dirtyMarks++;
    }

    public int getDirtyMarks() {
        return dirtyMarks;
    }
}
