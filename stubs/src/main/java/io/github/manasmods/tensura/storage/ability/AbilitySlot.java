// Stand-in for Tensura's AbilitySlot: a skill key's slot: which skill, in which mode.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public class AbilitySlot {
    private ManasSkill skill;
    private int mode;

    public ManasSkill getSkill() {
        return skill;
    }

    public void setSkill(ManasSkill skill) {
        this.skill = skill;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
