// Stand-in for Tensura's IAbility: an entity's skill key presets: rows of slots, one row selected.
package io.github.manasmods.tensura.storage.ability;

import java.util.List;

public interface IAbility {
    List<List<AbilitySlot>> getPresets();

    List<AbilitySlot> getAbilitySlots(int preset);

    int getSelectedPreset();

    void setSelectedPreset(int preset);

    void markDirty();
}
