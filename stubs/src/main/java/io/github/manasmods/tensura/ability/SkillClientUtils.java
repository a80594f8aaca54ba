// Stand-in for Tensura's SkillClientUtils: the client's x-ray outlines; each supplier names blocks to outline near the player.
package io.github.manasmods.tensura.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class SkillClientUtils {
    /** Asked each frame; a supplier answers null when its outline is off. */
    public static final List<Function<Player, XrayType>> XRAY_TYPES = new ArrayList<>();

    private SkillClientUtils() {}

    public record XrayType(Predicate<BlockState> predicate, int radius, float red, float green, float blue, float alpha) {}
}
