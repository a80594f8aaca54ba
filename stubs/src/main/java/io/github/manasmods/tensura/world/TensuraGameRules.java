// Stand-in for Tensura's game rules.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;

public final class TensuraGameRules {
    /** Multiplies the EP a kill gives. */
    public static final GameRules.Key<GameRules.IntegerValue> EP_GAIN_MULTIPLIER = new GameRules.Key<>("tensura:epGainMultiplier", 1);

    private TensuraGameRules() {}
}
