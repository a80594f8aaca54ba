// Stand-in for Tensura's SkillClientUtils: the client's x-ray outlines; each supplier names blocks to outline near the player.
package io.github.manasmods.tensura.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class SkillClientUtils {
    /** Asked each frame; a supplier answers null when its outline is off. */
    public static final List<Function<Player, XrayType>> XRAY_TYPES = new ArrayList<>();

    private SkillClientUtils() {}

    /** What the x-ray outlines this frame: every block in range of the player that an active type matches. */
    public static List<BlockPos> getOutlinedBlocks(Player player) {
        List<BlockPos> outlined = new ArrayList<>();
        for (Function<Player, XrayType> supplier : XRAY_TYPES) {
            XrayType type = supplier.apply(player);
            if (type == null) {
                continue;
            }
            BlockPos center = player.blockPosition();
            int radius = type.radius();
            for (int x = -radius; x <= radius; x++) {
                for (int y = -radius; y <= radius; y++) {
                    for (int z = -radius; z <= radius; z++) {
                        BlockPos pos = center.offset(x, y, z);
                        if (type.predicate().test(player.level().getBlockState(pos))) {
                            outlined.add(pos);
                        }
                    }
                }
            }
        }
        return outlined;
    }

    public record XrayType(Predicate<BlockState> predicate, int radius, float red, float green, float blue, float alpha) {}
}
