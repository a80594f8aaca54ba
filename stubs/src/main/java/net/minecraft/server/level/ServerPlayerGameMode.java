// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode: a player's game mode and what their clicks do.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        mode.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    /**
     * A right click with the stack in the hand: PlayerInteractEvent.RightClickItem may cancel it,
     * else the item's use runs and its resulting stack takes the hand.
     */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, hand));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, user, hand);
        ItemStack resulting = result.getObject();
        if (resulting != stack || resulting.isEmpty()) {
            user.setItemInHand(hand, resulting.isEmpty() ? ItemStack.EMPTY : resulting);
        }
        return result.getResult();
    }
}
