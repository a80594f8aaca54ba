// Stand-in for Tensura's AbilityCategoriesScreen: the categories of abilities a player browses.
package io.github.manasmods.tensura.client.screen;

public class AbilityCategoriesScreen {
    public enum AbilityType {
        SKILL,
        MAGIC,
        BATTLEWILL
    }
}
